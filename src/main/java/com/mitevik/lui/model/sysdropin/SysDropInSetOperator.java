/*
 * Chooses one of two configured texts for a recipient by testing the recipient's values against a
 * fixed value set. Each constructor hands a different data provider to the superclass and stores
 * the same five evaluation settings. getProcessedMergeValue casts the supplied data to
 * RecipientSpecificDataVector, runs the set test matching the operator string, then applies the
 * negate flag to pick the true or false text.
 */
package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.model.DropInElementCache;

import java.util.TreeSet;
import java.util.Vector;

@Deprecated
public class SysDropInSetOperator extends SysDropInRecipientSpecific {
    private String mOperator;
    private TreeSet<String> mValueList;
    private String mTrueValue;
    private String mFalseValue;
    private boolean mNegateCondition;

    public static final String IS_EMPTY = "isEmpty";

    /**
     * The provider receives the list, field, smart segment, operator and values. The superclass
     * call must come first, so the fields are assigned only after the provider exists.
     */
    public SysDropInSetOperator(String abSplitSelectAsJson, String listID, HostedObjectBase smartSegment, String fieldName, String operator, TreeSet<String> values, String trueValue, String falseValue, boolean negate) throws DropInElementCache.DropInErrorsException, InternalServerException {
        super(new MultiSelectStandardJobRecipientSpecificDataProvider(abSplitSelectAsJson, listID, operator, fieldName, smartSegment, values));

        this.mOperator = operator;
        this.mValueList = values;
        this.mTrueValue = trueValue;
        this.mFalseValue = falseValue;
        this.mNegateCondition = negate;
    }

    /**
     * The A/B-split provider is built from the JSON selection alone, but the operator and value
     * set stored here still decide the outcome.
     */
    public SysDropInSetOperator(String abSplitSelectAsJson, String operator, TreeSet<String> values, String trueValue, String falseValue, boolean negate) {
        super(new MultiSelectABSplitJobRecipientSpecificDataProvider(abSplitSelectAsJson));

        this.mOperator = operator;
        this.mValueList = values;
        this.mTrueValue = trueValue;
        this.mFalseValue = falseValue;
        this.mNegateCondition = negate;
    }

    @Override
    public String getProcessedMergeValue(RecipientSpecificData data) {
        boolean result;
        // Any operator other than "=", "<=", ">=" or isEmpty, including null, falls through to the
        // overlap test.
        if ("=".equals(this.mOperator)) {
            result = operatorEqual((RecipientSpecificDataVector) data);
        } else if ("<=".equals(this.mOperator)) {
            result = operatorSubset((RecipientSpecificDataVector) data);
        } else if (">=".equals(this.mOperator)) {
            result = operatorSuperset((RecipientSpecificDataVector) data);
        } else if (IS_EMPTY.equals(this.mOperator)) {
            result = operatorEmpty((RecipientSpecificDataVector) data);
        } else { // overlap
            result = operatorIntersection((RecipientSpecificDataVector) data);
        }
        // The comparison acts as an exclusive or. For example, a test result of true with negate
        // set returns mFalseValue, and false with negate set returns mTrueValue.
        return (result != this.mNegateCondition) ? mTrueValue : mFalseValue;
    }

    /**
     * Matches only when the data has exactly as many elements as the set and every data element is
     * in the set.
     */
    private boolean operatorEqual(Vector<String> data) {
        int nb = data.size();
        if (nb != this.mValueList.size()) {
            return false;
        }
        for (int i = 0; i < nb; i++) {
            String s = data.elementAt(i);
            if (!this.mValueList.contains(s)) {
                return false;
            }
        }
        return true;
    }

    private boolean operatorSubset(Vector<String> data) {
        int nb = data.size();
        // Empty data is never a subset. Data with more elements than the set is rejected before
        // the loop.
        if (nb == 0 || nb > this.mValueList.size()) {
            return false;
        }
        for (int i = 0; i < nb; i++) {
            String s = data.elementAt(i);
            if (!this.mValueList.contains(s)) {
                return false;
            }
        }
        return true;
    }

    private boolean operatorEmpty(Vector<String> data) {
        return data.isEmpty();
    }

    private boolean operatorSuperset(Vector<String> data) {
        // Fewer data elements than set values cannot cover the set. An empty value set is matched
        // by any data, including empty data.
        if (data.size() < this.mValueList.size()) {
            return false;
        }
        for (String value : this.mValueList) {
            if (!data.contains(value)) {
                return false;
            }
        }
        return true;
    }

    private boolean operatorIntersection(Vector<String> data) {
        // Stops at the first shared value. Empty data or an empty value set returns false.
        for (int i = 0; i < data.size(); i++) {
            String s = data.elementAt(i);
            if (this.mValueList.contains(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The operator, value set, both outcome texts and the negate flag are compared. The data
     * provider is not compared.
     */
    @Override
    public boolean isLogicallyEqualProcessor(RecipientSpecificDataToMergeValueProcessor dropIn2) {
        // AB-split: choose data items in the split of the 2 variants of tag list: operator=ABC = operator=ABC
        return
            dropIn2 instanceof SysDropInSetOperator &&
            this.mOperator.equals(((SysDropInSetOperator) dropIn2).mOperator) &&
            this.mValueList.equals(((SysDropInSetOperator) dropIn2).mValueList) &&
            this.mTrueValue.equals(((SysDropInSetOperator) dropIn2).mTrueValue) &&
            this.mFalseValue.equals(((SysDropInSetOperator) dropIn2).mFalseValue) &&
            this.mNegateCondition == ((SysDropInSetOperator) dropIn2).mNegateCondition;
    }
}
