/*
 * Maps each complex column kind to its DataType code and back; fromCode fills, on its first call,
 * an array of TYPE_COUNT slots indexed by code, and codes with no kind stay null.
 */
package dratalix.autorestphoenix.api.metadata;

import java.util.Arrays;

import dratalix.autorestphoenix.api.type.DataType;

public enum ComplexKind {
	MAP(DataType.MAP_CODE), LIST(DataType.LIST_CODE), TUPLE(DataType.TUPLE_CODE),
	UDT(DataType.UDT_CODE), SET(DataType.SET_CODE), VARIANT(DataType.VARIANT_CODE);

	private final int code;

	ComplexKind(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	private static ComplexKind[] BY_CODE = null;

	public static ComplexKind fromCode(int code) {
		if (null == BY_CODE) {
			synchronized (ComplexKind.class) {
				BY_CODE = new ComplexKind[DataType.TYPE_COUNT];
				Arrays.fill(BY_CODE, null);
				for (ComplexKind kind : ComplexKind.values())
					BY_CODE[kind.code] = kind;
			}
		}
		// Codes at or past TYPE_COUNT give null rather than an index error.
		return code < BY_CODE.length ? BY_CODE[code] : null;

	}

}
