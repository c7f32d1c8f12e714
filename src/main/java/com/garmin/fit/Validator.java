package com.garmin.fit;

/**
 * Provides methods to validate message definitions and messages.
 */
public interface Validator
{
    /**
     * @param mesgDefn the message definition to validate
     * @return true if the message definition is valid
     */
    public boolean validateMesgDefn(MesgDefinition mesgDefn);

    /**
     * @param mesg the message to validate
     * @return true if the message is valid
     */
    public boolean validateMesg(Mesg mesg);
}
