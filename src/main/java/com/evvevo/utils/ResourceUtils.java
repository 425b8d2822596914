package com.evvevo.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ResourceUtils {

	/**
	 * Gets the values of the public static int fields of a resource class such
	 * as R.drawable.
	 */
	public static int[] getAllResourceIDs(Class<?> resourceClass) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Field field : resourceClass.getFields()) {
			// getFields gives only public fields, including inherited ones. int[] fields are
			// skipped because the type must be exactly int.
			if (field.getType() == int.class && Modifier.isStatic(field.getModifiers())) {
				try {
					ids.add(field.getInt(null));
				} catch (IllegalAccessException e) {
					// Public fields are always accessible
				}
			}
		}

		// The order follows getFields, which Java does not guarantee.
		int[] result = new int[ids.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = ids.get(i);
		return result;
	}
}
