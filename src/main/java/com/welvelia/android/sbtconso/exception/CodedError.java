package com.welvelia.android.sbtconso.exception;

import com.welvelia.android.common.exception.AppException;

// Erreur identifiée par un code
public class CodedError extends AppException {
    /**
     * The code is handed unchanged to the AppException constructor.
     */
    public CodedError(int errorCode) {
        super(errorCode);
    }
}
