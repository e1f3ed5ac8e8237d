package app.quavavik;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common entrypoint that only logs. Client setup lives in QuavavikClient.
 */
public class Quavavik implements ModInitializer {
	public static final String MOD_ID = "quavavik";

	// This logger is used to write text to the console and the log file.
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		LOGGER.info("main: Hello Fabric world!");
	}
}
