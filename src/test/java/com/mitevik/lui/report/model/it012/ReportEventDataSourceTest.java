package com.mitevik.lui.report.model.it012;

import com.mitevik.trk.store.EventDeviceType;

import java.awt.Color;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

/**
 * A report's data source of the actions of two jobs, as the data source page defines it: when one of its jobs is
 * deleted, the source keeps the other one and stays in the report.
 */
class ReportEventDataSourceTest {

	@Test
	void actionsSourceKeepsItsOtherJobWhenOneIsDeleted() throws Exception {
		HashMap<Integer, int[]> jobs = new HashMap<>();
		jobs.put(7, null);
		jobs.put(8, null);
		ReportEventDataSource actions = new ReportEventDataSource("Actions", Color.BLUE,
			false, false, true, false, false, false, false, jobs, null, null, null, null, null, null, false, EventDeviceType.IGNORE);
		actions.removeJobRef(7);
		assertArrayEquals(new int[] {8}, actions.getSelectedJobRefs());
	}
}
