/*
 * Receives each new UpdateReport through a single callback method.
 */
package com.dalralix.thewalk;

import com.dalralix.thewalk.data.models.UpdateReport;

public interface UpdateReportReceiver {
	public void onNewReport(UpdateReport report);
}
