/*
 * A mutable 2D float vector: set, setXY and add change this instance and return it for chaining,
 * while subtract and normalized allocate new vectors. angleBetween gives the signed turn from a to
 * b in radians.
 */
package com.video.catface.zoom;

public class Vector2D {
    private float x;
    private float y;
    
    public Vector2D() {}
    public Vector2D(Vector2D from) {
        this.x = from.x;
        this.y = from.y;
    }
    
    public Vector2D(float x, float y) {
        super();
        this.x = x;
        this.y = y;
    }
    
    public float getX() {
        return x;
    }
    
    public float getY() {
        return y;
    }
    
    public float length() {
        return (float)Math.sqrt(x*x+y*y);
    }
    
    public Vector2D set(Vector2D rhs) {
        this.x = rhs.getX();
        this.y = rhs.getY();
        return this;
    }

    public Vector2D setXY(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }
    
    public Vector2D add(Vector2D rhs) {
        this.x += rhs.getX();
        this.y += rhs.getY();
        return this;
    }
    
    public static Vector2D subtract(Vector2D a, Vector2D b) {
        return new Vector2D(a.x-b.x, a.y-b.y);
    }
    
    public static float angleBetween(Vector2D a,Vector2D b)
    {
        a = normalized(a);
        b = normalized(b);
        
        double angA = Math.atan2(a.y,a.x);
        double angB = Math.atan2(b.y,b.x);
        
        // Not wrapped: the difference of two atan2 results lies in [-2π, 2π], e.g. a = (1, 0), b =
        // (0, 1) gives π/2. A zero vector normalizes to (0, 0), whose atan2 angle is 0.
        return (float)(angB - angA);
    }
    
    public static Vector2D normalized(Vector2D n) {
        float len = n.length();
        if (len == 0) {
            return new Vector2D();
        }
        else {
            return new Vector2D(n.x/len, n.y/len);
        }
    }
    
    @Override
    public String toString() {
        // Formatted with the default locale, so the decimal separator may be a comma.
        return String.format("(%.4f, %.4f)", x, y);
    }
}
