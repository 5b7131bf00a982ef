/*
 * Holds one lazily created value with a manual reference count. get creates it through alloc when
 * it is absent, and retain or get(true) add a count. release deallocates it once the count drops
 * to zero, and destroy deallocates it regardless of the count.
 */
package com.cytenex.discovery;

public abstract class Reference<TYPE>
{
    private TYPE _value = null;
    private int _referenceCount = 0;


    public TYPE get()
    {
        if(_value == null)
            _value = alloc();

        return _value;
    }

    public TYPE get(boolean retain)
    {
        TYPE value = get();
        if(retain) retain();
        return value;
    }


    public void retain()
    {
        _referenceCount++;
    }

    public void release()
    {
        // Two retains then two releases give counts 1 and 0, and dealloc runs only on the second
        // release.
        _referenceCount--;

        if(_referenceCount == 0)
        {
            dealloc(_value);
            _value = null;
        }
    }


    public void destroy()
    {
        _referenceCount = 0;
        if(_value != null)
        {
            dealloc(_value);
            _value = null;
        }
    }


    public abstract TYPE alloc();
    public abstract void dealloc(TYPE used);
}
