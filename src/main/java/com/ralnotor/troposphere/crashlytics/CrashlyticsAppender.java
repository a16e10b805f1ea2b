/*
 * A Logback appender that writes each event's formatted message into the Crashlytics log; as an
 * unsynchronized appender it takes no lock around append.
 */
package com.ralnotor.troposphere.crashlytics;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * An appender that forwards all log messages to Crashlytics.
 */
public class CrashlyticsAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {

    @Override
    protected void append(ILoggingEvent event) {
        FirebaseCrashlytics.getInstance().log(event.getFormattedMessage());
    }
}
