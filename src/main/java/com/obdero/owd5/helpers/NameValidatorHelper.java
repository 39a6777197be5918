/*
 * Checks a proposed zone or thermostat name against the existing names in ThermostatHelper's
 * groups, ignoring case, and then requires 1 to 25 characters.
 */
package com.obdero.owd5.helpers;

import com.obdero.owd5.ThermostatHelper;

import json.groups.OWDGroupContent;
import json.groups.OWDThermostat;

public class NameValidatorHelper {

    public static boolean isZoneOrThermostatNameValid( String name, boolean isForZone ) {
        for ( OWDGroupContent group : ThermostatHelper.getGroups() ) {
            if ( isForZone && group.getGroupName().equalsIgnoreCase( name ) ) {
                return false;
            } else if ( !isForZone ) {
                for ( OWDThermostat thermostat : group.getThermostats() ) {
                    if ( thermostat.getThermostatName().equalsIgnoreCase( name ) ) return false;
                }
            }
        }
        return name != null && name.length() >= 1 && name.length() <= 25;
    }
}
