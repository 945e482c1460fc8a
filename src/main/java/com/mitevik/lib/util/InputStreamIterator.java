package com.mitevik.lib.util;

import com.mitevik.lib.io.ExDataInputStream;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class InputStreamIterator implements Iterator<Object>{


    private ExDataInputStream mIn;
    private Class<?>          mClass;
    private Object      mNext;
    private boolean           mCloseWhenDone;
    private Object[]          mCtorParameters;

    private static final Class<?>[] CTOR_PARAMETER_TYPES = {ExDataInputStream.class};

    /**
     * We expect a constructor in the given class, that takes an ExDataInputStream as its only argument
     * @param pIn - The inputstream from which the data will be read
     * @param pClass - The class of the objects, we expect
     */
    public InputStreamIterator(
            ExDataInputStream pIn,
            Class<?>           pClass){
        this(pIn, pClass, true);
    }

    /**
     * We expect a constructor in the given class, that takes an ExDataInputStream as its only argument
     * @param pIn - The inputstream from which the data will be read
     * @param pClass - The class of the objects, we expect
     * @param pCloseWhenDone - set this true, if you want that the input stream is closed automatically.
     */
    public InputStreamIterator(
        ExDataInputStream pIn,
        Class<?>          pClass,
        boolean           pCloseWhenDone){
        mIn = pIn;
        mClass = pClass;
        mCloseWhenDone = pCloseWhenDone;

        mCtorParameters = new Object[]{mIn};

        if (mIn != null) {
            try{
                mNext = readObject();
            }
            catch ( Exception e ) {
                System.out.println("ITERATOR EXCEPTION:");
                e.printStackTrace();

                mNext = null;
                if ( mCloseWhenDone ) {
                    try {
                        mIn.close();
                    }
                    catch ( IOException pEx ){}
                }
            }
        }
    }


    @Override
    public boolean hasNext() {

        return mNext != null;
    }

    @Override
    public Object next() {
        if ( mNext == null ) throw new NoSuchElementException();

        Object lResult = mNext;
        try{
            mNext = readObject();
        }
        catch ( Exception e ) {
            mNext = null;
            if ( mCloseWhenDone ) {
                try {
                    mIn.close();
                }
                catch ( IOException pEx ){}
            }
        }
        return lResult;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    private Object readObject() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException{

        Constructor<?> lCtor = mClass.getConstructor( CTOR_PARAMETER_TYPES );
        return lCtor.newInstance(mCtorParameters);
    }
}
