/*
 * Checks CSVReader on one input: a leading BOM is dropped, quoted fields keep their commas,
 * doubled quotes and line breaks, and blank or whitespace-only lines yield no row.
 */
package com.zalneren.callsautoresponder.utils;

import org.junit.Test;

import java.io.IOException;
import java.io.StringReader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

public class CSVReaderTest {

    @Test
    public void readsQuotedFieldsSkipsBlankLinesAndStripsTheBom() throws IOException {
        CSVReader reader = new CSVReader(new StringReader("\uFEFF\"Ann\",Lee,5550100\r\n\r\n"
                + "\"Ray, Jr.\",\"Bob \"\"B\"\"\",\"555\n0200\"\n   \nCy,,\n"));

        assertArrayEquals(new String[]{"Ann", "Lee", "5550100"}, reader.readNext());
        assertArrayEquals(new String[]{"Ray, Jr.", "Bob \"B\"", "555\n0200"}, reader.readNext());
        // Trailing empty fields still count, so this row has three entries; after the last row
        // readNext gives null.
        assertArrayEquals(new String[]{"Cy", "", ""}, reader.readNext());
        assertNull(reader.readNext());
        reader.close();
    }
}
