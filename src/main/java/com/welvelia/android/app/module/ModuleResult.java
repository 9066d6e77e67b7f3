/*
 * Wraps an OK or ERROR result code, settable after construction.
 */
package com.welvelia.android.app.module;

public class ModuleResult {
	public enum ResultCode {
		OK, ERROR
	};

	private ResultCode code;

	public ModuleResult(ResultCode code) {
		super();
		setCode(code);
	}

	public ResultCode getCode() {
		return code;
	}

	public void setCode(ResultCode code) {
		this.code = code;
	}
}
