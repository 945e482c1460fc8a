package com.mitevik.lui.model.it019;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * A right looked up by its name is the right of that name; a name's beginning finds the first right that starts with it.
 */
class UserRightTypeTest {

	@Test
	void exactNameFindsItsRightBeforeALongerOne() {
		assertSame(UserRightType.ADMIN, UserRightType.getTypeByName("admin"));
		assertSame(UserRightType.ADMIN_DATASETS, UserRightType.getTypeByName("admin datasets"));
		assertSame(UserRightType.DELETE_HANDLED, UserRightType.getTypeByName("delete"));
	}
}
