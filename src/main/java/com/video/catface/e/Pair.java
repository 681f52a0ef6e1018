package com.video.catface.e;

/**
 * A mutable holder for two strings; either one may be null.
 */
public class Pair {
    public String first;
    public String second;
    public Pair(String _1st,String _2nd){
        first =_1st;
        second=_2nd;
    }
}
