/*
 * Computes an age in whole years, months and days between two instants, comparing calendar dates
 * in the device's time zone.
 */
package com.tellalin.app.pokktsdk.util;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Date;

public final class DateUtils {

    private DateUtils() {
    }

    /**
     * The whole years, months and days from the birth date to now.
     */
    public static int[] calculateAge(Date now, Date birthDate) {
        // Both dates are read in the same zone, so neither is shifted by a day against the other
        // near midnight.
        ZoneId zone = ZoneId.systemDefault();
        Period age = Period.between(birthDate.toInstant().atZone(zone).toLocalDate(),
                now.toInstant().atZone(zone).toLocalDate());
        return new int[]{age.getYears(), age.getMonths(), age.getDays()};
    }
}
