// Stand-in for the iFlytek speech SDK's error type; the simulated player ends without errors.
package com.iflytek.speech;

public class SpeechError extends Exception {
	public SpeechError(String message) {
		super(message);
	}
}
