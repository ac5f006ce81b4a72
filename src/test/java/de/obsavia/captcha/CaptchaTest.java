/*
 * Drives the captcha plug-in end to end: each test calls start, which clears the static disabled
 * flag and the config file, builds a fresh Server and enables the plug-in from the test classpath,
 * then feeds console lines through run and inspects server.output. sent picks one player's
 * messages with colour codes removed, printed counts matching lines of any kind, and answer reads
 * the sum out of the last question a player got, so a test can reply correctly whatever numbers
 * were asked. Time moves only when a test ticks the scheduler by hand.
 */
package de.obsavia.captcha;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obsavia.captcha.commands.DisableCaptcha;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;

/** Each job of the plug-in, enabled through its plugin.yml on the stand-in server and driven by console lines. */
class CaptchaTest {

	/**
	 * Each operand is a single digit, so a correct answer lies between 0 and 18.
	 */
	private static final String QUESTION = "\\[Captcha\\] Type the sum of (\\d) \\+ (\\d) in chat within 30 seconds\\.";

	private final File config = new File("plugins/Captcha/config.yml");
	private Server server;

	/** Starts with no config.yml, or with the bundled one where each pair of strings is replaced. */
	private void start(String... replacements) throws Exception {
		// The flag is static and outlives a Server, so a /disablecaptcha in an earlier test would
		// otherwise leave the plug-in off here.
		DisableCaptcha.disabled = false;
		// Deleting first means start() with no pairs leaves the plug-in to create the file itself,
		// which startWritesTheBundledConfig checks.
		config.delete();
		if (replacements.length > 0) {
			String text = bundledConfig();
			// Arguments are read as find and replace pairs, and String.replace swaps every
			// occurrence; start("PlayerLimit: 1", "PlayerLimit: 2") turns that line of the bundled
			// file into a limit of 2.
			for (int i = 0; i < replacements.length; i += 2) {
				text = text.replace(replacements[i], replacements[i + 1]);
			}
			config.getParentFile().mkdirs();
			Files.writeString(config.toPath(), text);
		}
		// A new Server also takes over the static Bukkit.server and brings empty players, output
		// and scheduler, so a test that calls start twice runs its second part from nothing.
		server = new Server();
		server.enable(getClass().getClassLoader());
	}

	private String bundledConfig() throws Exception {
		return new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), UTF_8);
	}

	private void run(String... lines) {
		for (String line : lines) {
			server.line(line);
		}
	}

	/** The messages the player was sent, without colour codes. */
	private List<String> sent(String name) {
		// The prefix "[" + name + "] " is name.length() + 3 characters long, and "§." drops each
		// section sign with the code after it, so "[Alice] §aHi" becomes "Hi".
		return server.output.stream().filter(line -> line.startsWith("[" + name + "] "))
				.map(line -> line.substring(name.length() + 3).replaceAll("§.", "")).toList();
	}

	private long printed(String part) {
		return server.output.stream().filter(line -> line.contains(part)).count();
	}

	/** The sum that the player's last message asks for. */
	private int answer(String name) {
		List<String> sent = sent(name);
		// Fails the test unless the newest message is a question; for "... the sum of 3 + 4 ..."
		// this returns 7.
		Matcher question = Pattern.compile(QUESTION).matcher(sent.get(sent.size() - 1));
		assertTrue(question.matches());
		return Integer.parseInt(question.group(1)) + Integer.parseInt(question.group(2));
	}

	@Test
	void startWritesTheBundledConfig() throws Exception {
		start();
		// The comparison is exact, so the written file must keep the bundled one's comments and
		// spacing.
		assertEquals(bundledConfig(), Files.readString(config.toPath()));
		assertTrue(server.output.contains("[Captcha] INFO: The Plugin was successfully activated!"));
		// The "op" permission word makes the player an operator.
		run("join Op op");
		assertEquals(List.of("[Captcha] You are confirmed by permission."), sent("Op"));
		assertEquals(0, printed("outdated"));
	}

	@Test
	void outdatedConfigIsKeptWarnedAtStartAndToldToOperatorsTwiceOnEachJoin() throws Exception {
		start("ConfigVersion: 3", "ConfigVersion: 2");
		assertTrue(Files.readString(config.toPath()).startsWith("ConfigVersion: 2"));
		assertTrue(server.output.get(0).startsWith("[Captcha] WARNING: [Captcha] The config.yml File is outdated"));
		run("join Op op", "join Alice");
		// Op hears of the outdated file twice on his own join and twice more when Alice joins,
		// giving 4.
		assertEquals(4, sent("Op").stream().filter(message -> message.contains("outdated")).count());
		// The 4 messages to Op plus the one warning logged at start make 5.
		assertEquals(5, printed("outdated"));
	}

	@Test
	void infoCaptchaSendsTheAuthorLineUntilDisabled() throws Exception {
		// A limit of -1 keeps joins from asking, so Alice's only message is the author line.
		start("PlayerLimit: 1", "PlayerLimit: -1");
		// The chat command and the console command each print the author line once, giving the
		// count of 2.
		run("join Alice captcha.disable", "chat Alice /infocaptcha", "infocaptcha");
		assertEquals(List.of("Captcha by SampleDev website: https://plugin-author.example/"), sent("Alice"));
		assertEquals(2, printed("SampleDev"));
		run("chat Alice /disablecaptcha", "chat Alice /infocaptcha", "infocaptcha");
		// Once disabled, neither form prints again, so the count stays at 2.
		assertEquals(2, printed("SampleDev"));
	}

	@Test
	void disableCaptchaNeedsThePermissionAndStopsEveryHandler() throws Exception {
		start();
		int printedBefore = server.output.size();
		// The console's attempt prints nothing and, as the later isPluginDisabled check shows,
		// leaves the plug-in running.
		run("disablecaptcha");
		assertEquals(printedBefore, server.output.size());
		run("join Bob", "chat Bob /disablecaptcha");
		// Index 1, because Bob's first message is his join question under the bundled config.
		assertEquals("You do not have permission to perform that command", sent("Bob").get(1));
		assertFalse(DisableCaptcha.isPluginDisabled());
		// The mixed-case permission still matches because join lowercases permission words; Carl
		// joining and Bob, still unanswered, breaking a block show that joins are no longer asked
		// and pending players no longer blocked.
		run("join Alice Captcha.Disable", "chat Alice /disablecaptcha", "join Carl", "break Bob");
		assertEquals("[Captcha] was disabled!", sent("Alice").get(1));
		assertEquals(1, printed("WARNING: Captcha has been deactivated by Command"));
		assertEquals(List.of(), sent("Carl"));
		assertTrue(server.output.contains("BlockBreakEvent went through"));
	}

	@Test
	void joinAtThePlayerLimitIsAskedUnlessBypassed() throws Exception {
		// With a limit of 2, Alice joins alone and is not asked, Bob makes two online and is
		// asked, and Carl skips the question through captcha.bypass.
		start("PlayerLimit: 1", "PlayerLimit: 2");
		run("join Alice", "join Bob", "join Carl captcha.bypass");
		assertEquals(List.of(), sent("Alice"));
		assertTrue(sent("Bob").get(0).matches(QUESTION));
		assertEquals(List.of("[Captcha] You are confirmed by permission."), sent("Carl"));
		// A fresh server, so output holds only the activation line when neither join under limit
		// -1 sends anything.
		start("PlayerLimit: 1", "PlayerLimit: -1");
		run("join Alice", "join Bob");
		assertEquals(List.of("[Captcha] INFO: The Plugin was successfully activated!"), server.output);
	}

	@Test
	void rightAnswerConfirmsEvenBelowTheLimitAndNoAnswerReachesOtherPlayers() throws Exception {
		start();
		run("join Alice", "join Bob");
		int sum = answer("Alice");
		// A wrong sum, then the right one, then plain chat; subList(1, 4) skips the question at
		// index 0.
		run("chat Alice " + (sum + 1), "chat Alice " + sum, "chat Alice hi");
		assertEquals(List.of(sum + 1 + " is wrong, try again.", "Correct, you are confirmed!", "<Alice> hi"),
				sent("Alice").subList(1, 4).stream().map(message -> message.replace("[Captcha] ", "")).toList());
		assertEquals("<Alice> hi", sent("Bob").get(1));
		// Bob got only his own question and Alice's "hi", so neither of her answers was broadcast.
		assertEquals(2, sent("Bob").size());
		start("PlayerLimit: 1", "PlayerLimit: 2");
		// Bob's join leaves one online, so only Alice is asked; after Bob quits she is below the
		// limit, yet her answer still confirms her.
		run("join Bob", "join Alice", "quit Bob");
		run("chat Alice " + answer("Alice"));
		assertEquals("[Captcha] Correct, you are confirmed!", sent("Alice").get(1));
	}

	@Test
	void pendingPlayerIsKickedAfterTimeToVerify() throws Exception {
		start();
		run("join Alice", "join Bob");
		run("chat Bob " + answer("Bob"));
		// 600 ticks at 20 a second are the 30 seconds the question names, so Alice is still online
		// after 599 and gone after the 600th, while Bob, who answered, stays.
		server.getScheduler().tick(599);
		assertEquals(Set.of("Alice", "Bob"), server.players.keySet());
		server.getScheduler().tick(1);
		assertEquals(Set.of("Bob"), server.players.keySet());
		assertTrue(server.output.contains("Alice was kicked: §7[§aCaptcha§7] §cYou did not solve the captcha in time."));
	}

	@Test
	void pendingPlayerIsFrozenAndAskedTheSameQuestionAgain() throws Exception {
		start();
		run("join Alice", "join Bob");
		run("chat Bob " + answer("Bob"));
		// Alice breaks, interacts, hits Bob and is hit by Bob; then Bob breaks and interacts.
		run("break Alice", "interact Alice", "hit Alice Bob", "hit Bob Alice", "break Bob", "interact Bob");
		// The join question plus one repeat for each of Alice's four blocked actions gives five
		// identical messages.
		assertEquals(Collections.nCopies(5, sent("Alice").get(0)), sent("Alice"));
		assertEquals(List.of("BlockBreakEvent was cancelled", "PlayerInteractEvent was cancelled",
				"EntityDamageByEntityEvent was cancelled", "EntityDamageByEntityEvent was cancelled",
				"BlockBreakEvent went through", "PlayerInteractEvent went through"),
				server.output.stream().filter(line -> line.contains("Event ")).toList());
	}

	@Test
	void solvedPlayerIsRememberedOnlyWhenKept() throws Exception {
		start();
		run("join Alice");
		run("chat Alice " + answer("Alice"), "quit Alice", "join Alice");
		assertEquals(3, sent("Alice").size());
		assertEquals("[Captcha] You solved the captcha before and are confirmed.", sent("Alice").get(2));
		// The key is written as the bundled config spells it; false makes the plug-in forget Alice
		// when she quits.
		start("KeppPlayersAfterDisconnect: true", "KeppPlayersAfterDisconnect: false");
		run("join Alice");
		run("chat Alice " + answer("Alice"), "quit Alice", "join Alice");
		assertTrue(sent("Alice").get(2).matches(QUESTION));
	}

	@Test
	void stopDisablesThePlugin() throws Exception {
		start();
		// line returns false for stop after disabling every plug-in; index 1 follows the
		// activation line.
		assertFalse(server.line("stop"));
		assertEquals("[Captcha] INFO: The Plugin was deactivated successfully!", server.output.get(1));
	}
}
