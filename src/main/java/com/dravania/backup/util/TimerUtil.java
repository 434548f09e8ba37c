/*
 * Times a named step on the console: start prints the phrase and an ellipsis and records the
 * clock, lap prints a checkpoint and restarts the clock, and stop finishes the same line with the
 * elapsed seconds.
 */
package com.dravania.backup.util;

public class TimerUtil {

	private long startTime = 0;
	private boolean isRunning = false;
	private String gerundPhrase = "";
	
	private TimerUtil(String gerundPhrase) {
		this.gerundPhrase = gerundPhrase;
		
		System.out.print(gerundPhrase + "...");
		
		isRunning = true;
		startTime = System.currentTimeMillis();
	}
	
	public static TimerUtil start(String gerundPhrase) {
		return new TimerUtil(gerundPhrase);
	}
	
	public void stop() {
		stop(0, ' ');
	}
	
	public void stop(int spaces, char spaceCharacter) {
		// Pads so the result text lines up at column spaces; for "Saving" ("Saving..." is 9
		// characters) and spaces 20, 11 pad characters are added, and a longer phrase gets none.
		int spacesToAdd = spaces - (gerundPhrase+"...").length();
		spacesToAdd = spacesToAdd < 0 ? 0 : spacesToAdd;
		StringBuilder prependString = new StringBuilder(); 
		for(int i = 0; i < spacesToAdd; i++){
			prependString.append(spaceCharacter);
		}
		
		System.out.println(prependString.toString() + "complete - " + getElapsedTime() + " seconds.");
		
		isRunning = false;
	}
	
	public boolean isRunning() {
		return isRunning;
	}
	
	public float getElapsedTime() {
		return (System.currentTimeMillis() - startTime)/1000.0f;
	}
	
	public long getElapsedTimeMillis() {
		return (System.currentTimeMillis() - startTime);
	}
	
	public void lap() {
		System.out.print(" Checkpoint - " + getElapsedTime() + " seconds.");
		// Later laps, elapsed times and stop measure from this checkpoint, not from start.
		startTime = System.currentTimeMillis();
	}
}
