/*
 * Turns a character stream into records of string fields, one readNext call per record. readNext
 * skips blank lines, then scans characters with an inQuotes flag: outside quotes a comma ends a
 * field, and inside them a doubled quote gives one quote. A line end inside quotes pulls in the
 * next line, joined with a line break. nextLine strips a leading byte order mark from the first
 * line only.
 */
package com.zalneren.callsautoresponder.utils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Reads comma separated records: a field may be quoted with ", a quote inside it doubled, and a
 * quoted field may hold commas and line breaks. Blank lines are skipped.
 */
public class CSVReader implements Closeable {

    private static final char SEPARATOR = ',';
    private static final char QUOTE = '"';

    private BufferedReader _reader;
    /**
     * True until the first line is read, so the U+FEFF check runs only once.
     */
    private boolean _firstLine = true;

    public CSVReader(Reader reader) {
        _reader = new BufferedReader(reader);
    }

    /**
     * The next record, or null at the end.
     */
    public String[] readNext() throws IOException {
        String line = nextLine();
        // Whitespace-only lines are skipped only between records; inside a quoted field they are
        // kept.
        while (line != null && line.trim().isEmpty()) {
            line = nextLine();
        }
        if (line == null) {
            return null;
        }
        ArrayList<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean inQuotes = false;
        while (true) {
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (inQuotes) {
                    // Example: the field "a""b" reads as a"b.
                    if (c == QUOTE && i + 1 < line.length() && line.charAt(i + 1) == QUOTE) {
                        field.append(QUOTE);
                        i++;
                    } else if (c == QUOTE) {
                        inQuotes = false;
                    } else {
                        field.append(c);
                    }
                } else if (c == QUOTE) {
                    // A quote opens quoting anywhere in a field: ab"c,d" reads as the single field
                    // abc,d.
                    inQuotes = true;
                } else if (c == SEPARATOR) {
                    fields.add(field.toString());
                    field.setLength(0);
                } else {
                    field.append(c);
                }
            }
            if (!inQuotes) {
                break;
            }
            // If the input ends inside quotes, the field keeps what was read.
            line = nextLine();
            if (line == null) {
                break;
            }
            field.append('\n');
        }
        // The last field is added here, so a line with k commas gives k+1 fields, e.g. "a," gives
        // "a" and "".
        fields.add(field.toString());
        return fields.toArray(new String[fields.size()]);
    }

    private String nextLine() throws IOException {
        String line = _reader.readLine();
        if (_firstLine && line != null && line.startsWith("\uFEFF")) {
            line = line.substring(1);
        }
        _firstLine = false;
        return line;
    }

    @Override
    public void close() throws IOException {
        _reader.close();
    }
}
