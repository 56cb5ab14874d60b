// Stand-in for the maker's shared library (com.evsafen.common): shared splitters, joiners and formats.
package com.evsafen.common;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CommonConstants {
    public static final Splitter SPLITTER_PIPE = Splitter.on('|').trimResults().omitEmptyStrings();
    public static final Splitter SPLITTER_EQUAL = Splitter.on('=').trimResults().omitEmptyStrings();
    public static final Splitter SPLITTER_COMMA = Splitter.on(',').trimResults().omitEmptyStrings();
    public static final Joiner JOINER_POINT = Joiner.on('.');
    public static final Joiner JOINER_COMMA = Joiner.on(',');
    public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS");
}
