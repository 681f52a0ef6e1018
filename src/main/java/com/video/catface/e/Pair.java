/*
 * Holds two public mutable strings that the constructor sets together.
 */
package com.video.catface.e;

public class Pair {
    public String first;
    public String second;
    public Pair(String first,String second){
        this.first = first;
        this.second = second;
    }
}
