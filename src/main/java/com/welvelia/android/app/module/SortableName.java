/*
 * Wraps a name string and orders instances by it through String.compareTo, so ordering is
 * lexicographic by name; the name is also the toString value.
 */
package com.welvelia.android.app.module;

/**
 * Defines an object that has an internal ordering facility.
 */
public class SortableName implements Comparable
{
    private String name;

    public SortableName(String name)
    {
        this.name = name;
    }

    public int compareWith(SortableName other)
    {
        return this.name.compareTo(other.getName());
    }

    protected String getName()
    {
        return name;
    }

    @Override
    public int compareTo(Object o)
    {
        // Any argument that is not a SortableName raises ClassCastException.
        return compareWith((SortableName) o);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
