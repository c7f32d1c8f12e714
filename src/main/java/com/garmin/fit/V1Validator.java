/*
 * Checks message definitions and decoded messages against version 1 rules: any developer field, or
 * any field whose base type number exceeds 13, fails.
 */
package com.garmin.fit;

/**
 * Validates against the V1 protocol: no developer fields and no base types above 13.
 */
public class V1Validator implements Validator
{

    @Override
    public boolean validateMesgDefn(MesgDefinition mesgDefn)
    {
        // The body returns at once, so this only tests whether any developer field exists.
        for (DeveloperFieldDefinition dfd : mesgDefn.getDeveloperFields())
        {
            return false;
        }
        for (FieldDefinition fieldDef : mesgDefn.getFields())
        {
            // The low five bits hold the base type number; for example, 0x8C masks to 12 and
            // passes, while 0x8E masks to 14 and fails.
            int baseType = fieldDef.getType() & 0x1F;
            if (baseType > 13)
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean validateMesg(Mesg mesg)
    {
        for (DeveloperField field : mesg.getDeveloperFields())
        {
            return false;
        }
        for (Field field : mesg.getFields())
        {
            int baseType = field.getType() & 0x1F;
            if (baseType > 13)
            {
                return false;
            }
        }
        return true;
    }

}
