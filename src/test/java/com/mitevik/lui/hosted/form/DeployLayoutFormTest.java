package com.mitevik.lui.hosted.form;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The deploy layout form's level: all list containers, all lists of one container, or one list.
 */
class DeployLayoutFormTest
{
	@Test
	void levelFollowsTheRequestedScope()
	{
		DeployLayoutForm form = new DeployLayoutForm();
		form.initLevel(true, false);
		assertEquals(DeployLayoutForm.Level.ALL, form.getmLevel());
		form.initLevel(false, true);
		assertEquals(DeployLayoutForm.Level.MULTI, form.getmLevel());
	}
}
