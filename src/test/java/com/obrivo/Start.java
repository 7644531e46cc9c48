package com.obrivo;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: plays the session file that -Dsession names (the example session by default).
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void Play() throws Exception
	{
		// -Dsession must name a file; System.out echoes each line as it plays.
		new Host(System.out).Play(Files.readAllLines(Paths.get(System.getProperty("session"))));
	}
}
