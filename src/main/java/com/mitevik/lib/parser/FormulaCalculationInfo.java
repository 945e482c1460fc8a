/*
 * Calculation context that supplies the current time. A null value is replaced by the system clock
 * on first request and then kept, so later calls return the same instant.
 */
package com.mitevik.lib.parser;

public abstract class FormulaCalculationInfo {

    private Long mCurrentTimeMillis;

    protected FormulaCalculationInfo(Long currentTimeMillis){
        mCurrentTimeMillis = currentTimeMillis;
    }

    public Long getCurrentTimeMillis() {
        if (mCurrentTimeMillis == null) {
          mCurrentTimeMillis = System.currentTimeMillis();
        }
        return mCurrentTimeMillis;
    }
}
