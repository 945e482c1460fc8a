package com.mitevik.lui.form;

/**
 * Extends the HTMLSelectOption Class by adding a certain explanation message
 */
public class RadioChoiceOption extends HTMLSelectOption
{
    /**
     * Stored as given and may be null.
     */
    private final String mExplanationMessage;

    public RadioChoiceOption(String inValue, String inLabel, String inExplanationMessage)
    {
        super(inValue, inLabel);
        mExplanationMessage = inExplanationMessage;
    }

    public String getExplanationMessage()
    {
        return mExplanationMessage;
    }
}
