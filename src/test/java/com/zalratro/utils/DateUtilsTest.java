/*
 * Checks DateUtils against the system default time zone: parsing of dd/MM/yyyy and dd/MM/yyyy
 * HH:mm:ss text, today's start, null and unparseable input, the before-or-equal comparison and the
 * active-hours window. One test parses from eight threads at once to show that concurrent calls
 * don't corrupt each other's results.
 */
package com.zalratro.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DateUtilsTest {

    static Date date(LocalDateTime dateTime) {
        // Expected values are built in the system default zone, so each equality holds only if
        // DateUtils parses in that zone too.
        return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    @Test
    void parsesTodayAndBothFormats() {
        // The expected start of today is local midnight of the current date.
        assertEquals(date(LocalDate.now().atStartOfDay()), DateUtils.getStartTimeToday());
        assertEquals(date(LocalDateTime.of(2026, 12, 12, 0, 0)), DateUtils.getStringToDateDDMMYYYY("12/12/2026"));
        assertEquals(date(LocalDateTime.of(2026, 12, 12, 13, 14, 15)), DateUtils.getStringToDateDDMMYYYYHHMMSS("12/12/2026 13:14:15"));
    }

    @Test
    void threadsParsingAtOnceEachGetTheirOwnDate() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(8);
        // There are 5,600 tasks and the day cycles through 1 to 28: i=1 gives 2/02/2026, i=27
        // gives 28/02 and i=28 gives 1/02. Each task compares its own result, so a formatter
        // shared between threads would show up as false or as an exception.
        List<Callable<Boolean>> parses = IntStream.rangeClosed(1, 28 * 200).mapToObj(i -> (Callable<Boolean>) () ->
                date(LocalDateTime.of(2026, 2, i % 28 + 1, 0, 0)).equals(DateUtils.getStringToDateDDMMYYYY(i % 28 + 1 + "/02/2026"))).toList();
        for (Future<Boolean> parsed : pool.invokeAll(parses)) {
            // get() rethrows a parse failure as an ExecutionException, which also fails the test.
            assertTrue(parsed.get());
        }
        pool.shutdown();
    }

    @Test
    void textThatDoesNotParseAndNullDatesGiveNullOrFalse() {
        assertNull(DateUtils.getStringToDateDDMMYYYY("not a date"));
        // Date-only text lacks the time part, so the long format rejects it and returns null.
        assertNull(DateUtils.getStringToDateDDMMYYYYHHMMSS("12/12/2026"));
        // A null on either side gives false instead of a NullPointerException.
        assertFalse(DateUtils.compareToBeforeOrEquals(null, new Date()));
        assertFalse(DateUtils.compareToBeforeOrEquals(new Date(), null));
    }

    @Test
    void compareToBeforeOrEqualsHoldsForEarlierAndSameDates() {
        Date earlier = new Date(1000);
        Date later = new Date(2000);
        assertTrue(DateUtils.compareToBeforeOrEquals(earlier, later));
        // Equal instants count as before-or-equal.
        assertTrue(DateUtils.compareToBeforeOrEquals(earlier, new Date(1000)));
        assertFalse(DateUtils.compareToBeforeOrEquals(later, earlier));
    }

    @Test
    void timeActiveAppIsBetweenFiveAndTwentyThree() {
        LocalTime now = LocalTime.now();
        // Both ends of the window are open: at exactly 05:00 or 23:00, false is expected.
        assertEquals(now.isAfter(LocalTime.of(5, 0)) && now.isBefore(LocalTime.of(23, 0)), DateUtils.isTimeActiveApp());
    }
}
