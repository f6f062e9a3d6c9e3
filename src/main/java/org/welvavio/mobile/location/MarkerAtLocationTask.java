/*
 * Location task with the base behaviour, using plain LocationTaskState with no extra fields.
 */
package org.welvavio.mobile.location;

import org.welvavio.compatibility.ILogger;

public class MarkerAtLocationTask extends LocationTaskImpl<LocationTaskState> {
    public MarkerAtLocationTask(LocationTaskService service, ILogger log) {
        super(LocationTaskState.class, service, log);
    }
}
