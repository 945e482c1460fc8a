/*
 * Describes the six list controls a page can expose and, for each one, the control types it
 * allows, the style attributes each type may carry and the validator that checks them. Callers
 * pick a constant and then ask it for types, attributes or a validator. Each answer comes from a
 * switch or an if-chain on the constant, so a new constant needs a branch in getValidator,
 * getAllowedTypes and getAllowedAttributes, or those calls throw Error. The attribute sets are
 * shared static LinkedHashSets that are handed out as is, not copied, so a caller that changes one
 * changes it for every later lookup.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;
import com.mitevik.lui.hosted.subs.model.ExposedListOptionBase;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * ExposedListOption - This class defines what list controls are supported, their
 * allowed types and attributes, and generates the proper attribute validator for
 * controls of its type.
 */
public enum ExposedListOption implements ExposedListOptionBase {

    /**
     * Each argument is the resource key for the option's admin description; it is stored as given
     * and returned unchanged by getAdminDescriptionResourceKey.
     */
    TOPICS("hosted/editCustomizableControlDisplayDetails.msg.topics"),
    SUBSCRIPTION_STATUS("hosted/editCustomizableControlDisplayDetails.msg.subscriptionStatus"),
    SUBSCRIPTION_TYPE("hosted/editCustomizableControlDisplayDetails.msg.subscriptionType"),
    ACKNOWLEDGE_STYLE("hosted/editCustomizableControlDisplayDetails.msg.acknowledgeStyle"),
    MAIL_HEADER_LAYOUT("hosted/editCustomizableControlDisplayDetails.msg.mailHeaderLayout"),
    CONCEAL("hosted/editCustomizableControlDisplayDetails.msg.conceal")
    ;

    /**
     * Public and final, so callers may read it directly as well as through
     * getAdminDescriptionResourceKey.
     */
    public final String mAdminDescriptionResourceKey;

    //Constructor
    private ExposedListOption(String adminDescriptionResourceKey) {
        mAdminDescriptionResourceKey = adminDescriptionResourceKey;
    }
    
    // Returns the allowed attributes for the given type, without index options
    @Override
    public HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes(CustomizableControlType type) {
        // Always passes false for hasDigestOptions, which only SUBSCRIPTION_TYPE reads. A
        // subscription type dropdown therefore gets the NO_INDEX dropdown set, without
        // indexhtmltext and indexplaintext, even when the list has digest options.
        return this.getAllowedAttributes(type, false);
    }

    @Override
    public boolean isTopics() {
        // Identity comparison is enough because each enum constant is a single instance; the other
        // is-methods follow the same pattern.
        return this==TOPICS;
    }

    @Override
    public boolean isSubscriptionStatus() {
        return this==SUBSCRIPTION_STATUS;
    }

    @Override
    public boolean isSubscriptionType() {
        return this==SUBSCRIPTION_TYPE;
    }

    @Override
    public boolean isAcknowledgeStyle() {
        return this==ACKNOWLEDGE_STYLE;
    }

    @Override
    public boolean isMailHeaderLayout() {
        return this==MAIL_HEADER_LAYOUT;
    }

    @Override
    public boolean isConceal() {
        return this==CONCEAL;
    }

    /*
     * Returns the attribute validator appropriate for this option.
     */
    @Override
    public AttributeValidatorBase getValidator(boolean hasDigestOptions) {
        // The tests run in declaration order and the first match wins. Each call builds a new
        // validator, and hasDigestOptions reaches only the subscription type validator.
        if(this.isTopics()) {
            return new TopicsControlAttributeValidator();
        }
        
        if(this.isSubscriptionStatus()) {
            return new SubscriptionStatusControlPlaceholderAttributeValidator(null, UserColumnInputType.OPTIONAL, false, false);
        }
        
        if(this.isSubscriptionType()) {
            return new SubscriptionTypeControlPlaceholderAttributeValidator(null, UserColumnInputType.OPTIONAL, false, false, hasDigestOptions);
        }
        
        if(this.isAcknowledgeStyle()) {
            return new AcknowledgeStyleControlPlaceholderAttributeValidator(null, UserColumnInputType.OPTIONAL, false, false);
        }
        
        if(this.isMailHeaderLayout()) {
            return new MailHeaderStyleControlPlaceholderAttributeValidator(null, UserColumnInputType.OPTIONAL, false, false);
        }
        
        if(this.isConceal()) {
            // CONCEAL is validated as a checkbox, matching its use of CheckboxPlaceholder's types
            // and attribute sets below.
            return new CheckboxPlaceholderAttributeValidator(null, UserColumnInputType.OPTIONAL,  false, false, false, false);
        }

        // Reached only by a constant with no branch above. Because this is an Error rather than an
        // exception, ordinary catch (Exception) blocks will not intercept it.
        throw new Error("missing / invalid list option type");
    }
    
    /**
     * Returns the resource key of the administrator description for this option.
     *
     * @return The resource key
     */
    @Override
    public String getAdminDescriptionResourceKey() {
        return mAdminDescriptionResourceKey;
    }

    @Override
    public EnumSet<CustomizableControlType> getAllowedTypes() {
        // Each option returns the ALLOWED_TYPES set of a placeholder class, so the types are
        // defined in that class, not here, and the set itself is returned rather than a copy.
        switch(this) {
        case TOPICS: return MultiSelectPlaceholder.ALLOWED_TYPES;
        case ACKNOWLEDGE_STYLE: return AcknowledgeStyleControlPlaceholder.ALLOWED_TYPES;
        case CONCEAL: return CheckboxPlaceholder.ALLOWED_TYPES;
        case MAIL_HEADER_LAYOUT: return MailHeaderStyleControlPlaceholder.ALLOWED_TYPES;
        case SUBSCRIPTION_STATUS: return SubscriptionStatusControlPlaceholder.ALLOWED_TYPES;
        case SUBSCRIPTION_TYPE: return SubscriptionTypeControlPlaceholder.ALLOWED_TYPES;
        // Unreachable for the six current constants; it makes a new constant without a case fail
        // loudly.
        default: throw new Error("Invalid enum value");
        }
    }

    /**
     * Attribute inventory for various ExposedListOption and type combinations
     */
    
    public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_TOPICS_CHECKBOX_GRID = new LinkedHashSet<CustomizableControlStyleAttributeBase>(
        EnumSet.of(
            CustomizableControlStyleAttribute.othertopictext,
            CustomizableControlStyleAttribute.type,
            CustomizableControlStyleAttribute.responsivecols,
            CustomizableControlStyleAttribute.tablestyleclass,
            CustomizableControlStyleAttribute.rowstyleclass,
            CustomizableControlStyleAttribute.cellstyleclass));
    /**
     * The multi-select list set replaces the grid's responsivecols and its table, row and cell
     * style classes with maxrows and a single styleclass. As with all these sets, EnumSet.of
     * iterates in the enum's declaration order, so each LinkedHashSet keeps that order, not the
     * order written here.
     */
    public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_TOPICS_MULTI_SELECT_LIST = new LinkedHashSet<CustomizableControlStyleAttributeBase>(
        EnumSet.of(
            CustomizableControlStyleAttribute.othertopictext,
            CustomizableControlStyleAttribute.type,
            CustomizableControlStyleAttribute.maxrows,
            CustomizableControlStyleAttribute.styleclass));
    public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_ACKNOWLEDGE_STYLE_DROPDOWN = new LinkedHashSet<CustomizableControlStyleAttributeBase>(
        EnumSet.of(
            CustomizableControlStyleAttribute.type,
            CustomizableControlStyleAttribute.none,
            CustomizableControlStyleAttribute.shortconfirmation,
            CustomizableControlStyleAttribute.messagecopy,
            CustomizableControlStyleAttribute.messagecopyandconfirmation));
    /**
     * Identical to the acknowledge style dropdown set plus separator. Each radio set below follows
     * the same rule: it is its dropdown counterpart with separator added.
     */
    public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_ACKNOWLEDGE_STYLE_RADIO = new LinkedHashSet<CustomizableControlStyleAttributeBase>(
        EnumSet.of(
            CustomizableControlStyleAttribute.type,
            CustomizableControlStyleAttribute.none,
            CustomizableControlStyleAttribute.shortconfirmation,
            CustomizableControlStyleAttribute.messagecopy,
            CustomizableControlStyleAttribute.messagecopyandconfirmation,
            CustomizableControlStyleAttribute.separator));
    /**
     * The dropdown and radio mail header sets share seven text attributes besides type; only the
     * radio set adds separator.
     */
    public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_MAIL_HEADER_STYLE_DROPDOWN = new LinkedHashSet<CustomizableControlStyleAttributeBase>(
        EnumSet.of(
            CustomizableControlStyleAttribute.type,
            CustomizableControlStyleAttribute.normaltext,
            CustomizableControlStyleAttribute.subjecttext,
            CustomizableControlStyleAttribute.ietftext,
            CustomizableControlStyleAttribute.dualtext,
            CustomizableControlStyleAttribute.shorttext,
            CustomizableControlStyleAttribute.full822text,
            CustomizableControlStyleAttribute.short822text));
    public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_MAIL_HEADER_STYLE_RADIO = new LinkedHashSet<CustomizableControlStyleAttributeBase>(
        EnumSet.of(
            CustomizableControlStyleAttribute.type,
            CustomizableControlStyleAttribute.normaltext,
            CustomizableControlStyleAttribute.subjecttext,
            CustomizableControlStyleAttribute.ietftext,
            CustomizableControlStyleAttribute.dualtext,
            CustomizableControlStyleAttribute.shorttext,
            CustomizableControlStyleAttribute.full822text,
            CustomizableControlStyleAttribute.short822text,
            CustomizableControlStyleAttribute.separator));
    /**
     * The smallest sets: type plus the two status texts, giving three entries for dropdown and
     * four, with separator, for radio.
     */
    public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_SUBSCRIPTION_STATUS_DROPDOWN = new LinkedHashSet<CustomizableControlStyleAttributeBase>(
        EnumSet.of(
            CustomizableControlStyleAttribute.type,
            CustomizableControlStyleAttribute.mailtext,
            CustomizableControlStyleAttribute.nomailtext));
    public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_SUBSCRIPTION_STATUS_RADIO = new LinkedHashSet<CustomizableControlStyleAttributeBase>(
        EnumSet.of(
            CustomizableControlStyleAttribute.type,
            CustomizableControlStyleAttribute.mailtext,
            CustomizableControlStyleAttribute.nomailtext,
            CustomizableControlStyleAttribute.separator));
    /**
     * Chosen when hasDigestOptions is true. It adds indexhtmltext and indexplaintext to the
     * NO_INDEX set, giving seven entries for dropdown and eight for radio.
     */
    public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_SUBSCRIPTION_TYPE_WITH_INDEX_FOR_DROPDOWN = new LinkedHashSet<CustomizableControlStyleAttributeBase>(
        EnumSet.of(
            CustomizableControlStyleAttribute.type,
            CustomizableControlStyleAttribute.normaltext,
            CustomizableControlStyleAttribute.digesthtmltext,
            CustomizableControlStyleAttribute.digestmimetext,
            CustomizableControlStyleAttribute.digestplaintext,
            CustomizableControlStyleAttribute.indexhtmltext,
            CustomizableControlStyleAttribute.indexplaintext));
    /**
     * Used when hasDigestOptions is false, which includes every call through
     * getSupportedAttributes.
     */
    public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_SUBSCRIPTION_TYPE_NO_INDEX_FOR_DROPDOWN = new LinkedHashSet<CustomizableControlStyleAttributeBase>(
        EnumSet.of(
            CustomizableControlStyleAttribute.type,
            CustomizableControlStyleAttribute.normaltext,
            CustomizableControlStyleAttribute.digesthtmltext,
            CustomizableControlStyleAttribute.digestmimetext,
            CustomizableControlStyleAttribute.digestplaintext));
    public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_SUBSCRIPTION_TYPE_WITH_INDEX_FOR_RADIO = new LinkedHashSet<CustomizableControlStyleAttributeBase>(
        EnumSet.of(
            CustomizableControlStyleAttribute.type,
            CustomizableControlStyleAttribute.normaltext,
            CustomizableControlStyleAttribute.digesthtmltext,
            CustomizableControlStyleAttribute.digestmimetext,
            CustomizableControlStyleAttribute.digestplaintext,
            CustomizableControlStyleAttribute.indexhtmltext,
            CustomizableControlStyleAttribute.indexplaintext,
            CustomizableControlStyleAttribute.separator));
    public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_SUBSCRIPTION_TYPE_NO_INDEX_FOR_RADIO = new LinkedHashSet<CustomizableControlStyleAttributeBase>(
        EnumSet.of(
            CustomizableControlStyleAttribute.type,
            CustomizableControlStyleAttribute.normaltext,
            CustomizableControlStyleAttribute.digesthtmltext,
            CustomizableControlStyleAttribute.digestmimetext,
            CustomizableControlStyleAttribute.digestplaintext,
            CustomizableControlStyleAttribute.separator));

    /**
     * For each option, one or two control types are tested, and every other type falls through to
     * the last set, including null or a type missing from getAllowedTypes. For example, TOPICS
     * with dropdown gets the checkbox grid set. As a second example, SUBSCRIPTION_TYPE with radio
     * and true skips the dropdown branch, finds hasDigestOptions true and returns the eight-entry
     * WITH_INDEX_FOR_RADIO set.
     */
    public HashSet<CustomizableControlStyleAttributeBase> getAllowedAttributes(CustomizableControlType type, boolean hasDigestOptions) {
        switch(this) {
        case TOPICS:
            if(type==CustomizableControlType.list) {
                return ATTRIBUTES_FOR_TOPICS_MULTI_SELECT_LIST;
            }
            return ATTRIBUTES_FOR_TOPICS_CHECKBOX_GRID;
        case ACKNOWLEDGE_STYLE:
            if(type==CustomizableControlType.dropdown) {
                return ATTRIBUTES_FOR_ACKNOWLEDGE_STYLE_DROPDOWN;
            }
            return ATTRIBUTES_FOR_ACKNOWLEDGE_STYLE_RADIO;
        case CONCEAL:
            // CONCEAL is the only option with three outcomes, all taken from CheckboxPlaceholder:
            // radiogrid, dropdown, and any other type as a plain checkbox.
            if(type==CustomizableControlType.radiogrid) {
                return CheckboxPlaceholder.ATTRIBUTES_FOR_TYPE_RADIO_GRID;
            }
            if(type==CustomizableControlType.dropdown) {
                return CheckboxPlaceholder.ATTRIBUTES_FOR_TYPE_2_VALUE_DROPDOWN_LIST;
            }
            return CheckboxPlaceholder.ATTRIBUTES_FOR_TYPE_CHECKBOX;
        case MAIL_HEADER_LAYOUT:
            if(type==CustomizableControlType.dropdown) {
                return ATTRIBUTES_FOR_MAIL_HEADER_STYLE_DROPDOWN;
            }
            return ATTRIBUTES_FOR_MAIL_HEADER_STYLE_RADIO;
        case SUBSCRIPTION_STATUS:
            if(type==CustomizableControlType.dropdown) {
                return ATTRIBUTES_FOR_SUBSCRIPTION_STATUS_DROPDOWN;
            }
            return ATTRIBUTES_FOR_SUBSCRIPTION_STATUS_RADIO;
        case SUBSCRIPTION_TYPE:
            if(type==CustomizableControlType.dropdown) {
                // hasDigestOptions matters only here, choosing between the sets with and without
                // the two index attributes.
                if(hasDigestOptions) {
                    return ATTRIBUTES_FOR_SUBSCRIPTION_TYPE_WITH_INDEX_FOR_DROPDOWN;
                }
                return ATTRIBUTES_FOR_SUBSCRIPTION_TYPE_NO_INDEX_FOR_DROPDOWN;
            }
            if(hasDigestOptions) {
                return ATTRIBUTES_FOR_SUBSCRIPTION_TYPE_WITH_INDEX_FOR_RADIO;
            }
            return ATTRIBUTES_FOR_SUBSCRIPTION_TYPE_NO_INDEX_FOR_RADIO;
        // Unreachable for the current constants, as in getAllowedTypes.
        default: 
            throw new Error("Invalid enum value");
        }
    }

}
