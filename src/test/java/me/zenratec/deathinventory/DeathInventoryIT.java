/*
 * Integration tests that load the packaged plugin jar into a real Bukkit plugin manager backed by
 * a mocked server, then dispatch commands and fire events through that manager and check the
 * effects on mocks. The server, console, default world and the single inventory returned by
 * createInventory are static and wired once in load, so every test relies on the plugin already
 * being enabled. Helper methods build mock players whose open inventory carries a chosen title,
 * and the tests contrast titles ending in "DeathInventory" with ordinary ones such as "Chest".
 */
package me.zenratec.deathinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyFloat;
import static org.mockito.Mockito.anyInt;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DeathInventoryIT {

	/**
	 * Expected chat prefix of plugin messages, built from the same ChatColor codes so string
	 * comparisons match exactly.
	 */
	static final String PREFIX = ChatColor.DARK_RED + "[" + ChatColor.GOLD + "Pepsi-DeathInventory" + ChatColor.DARK_RED + "]" + ChatColor.WHITE + " ";
	static final ItemStack SWORD = new ItemStack(Material.DIAMOND_SWORD);
	static Server server = mock(Server.class);
	static ConsoleCommandSender console = mock(ConsoleCommandSender.class);
	/**
	 * Every createInventory call returns this one mock, so tests that verify calls on it must
	 * clear its invocations between runs.
	 */
	static Inventory created = mock(Inventory.class);
	static World world = world("world");
	static SimpleCommandMap commandMap;
	static SimplePluginManager pm;
	static Plugin plugin;

	@BeforeClass
	public static void load() throws Exception {
		// Stubbed before setServer, because Bukkit.setServer logs through the server's logger.
		when(server.getLogger()).thenReturn(Logger.getGlobal());
		Bukkit.setServer(server);
		commandMap = new SimpleCommandMap(server);
		pm = new SimplePluginManager(server, commandMap);
		pm.registerInterface(JavaPluginLoader.class);
		when(server.getPluginManager()).thenReturn(pm);
		when(server.getConsoleSender()).thenReturn(console);
		// Routes plugin command lookups to the real command map, so commands declared by the
		// plugin can be dispatched below.
		when(server.getPluginCommand(anyString())).thenAnswer(a -> commandMap.getCommand(a.getArgument(0)));
		when(server.createInventory(any(), anyInt(), anyString())).thenReturn(created);
		// Reads the built jar from the target directory, so these tests can only run after
		// packaging.
		plugin = pm.loadPlugin(new File("target/DeathInventory-1.0.jar"));
		pm.enablePlugin(plugin);
	}

	/**
	 * Runs once after all tests, so the disable message is checked only at the very end.
	 */
	@AfterClass
	public static void disableSaysDisabled() {
		pm.disablePlugin(plugin);
		verify(console).sendMessage(ChatColor.RED + "Pepsi-DeathInventory has been Disabled, Made by: ExampleAuthor");
	}

	@Test
	public void enableWritesConfigAndSaysEnabled() {
		verify(console).sendMessage(ChatColor.GREEN + "Pepsi-DeathInventory has been Enabled, Made by: ExampleAuthor.");
		assertTrue(new File(plugin.getDataFolder(), "config.yml").exists());
	}

	@Test
	public void commandAndAliasAnswer() {
		// The main name and the alias must reach the same handler, which gives exactly two
		// identical replies.
		commandMap.dispatch(console, "pdi");
		commandMap.dispatch(console, "PepsiDeathInventory");
		verify(console, times(2)).sendMessage(PREFIX + "Main command, Made by: ExampleAuthor.");
	}

	@Test
	public void killByPlayerOrPlayersArrowOpensDropsForKiller() {
		Player killer = player("Crafting");
		Arrow arrow = mock(Arrow.class);
		when(arrow.getShooter()).thenReturn(killer);
		// Covers a direct player hit and an arrow whose shooter is that player; clearing
		// invocations first lets each pass verify single calls.
		for (Entity damager : new Entity[] {killer, arrow}) {
			clearInvocations(server, created, killer);
			// The drops move into the created inventory, so the event's drop list ends up empty.
			assertTrue(die(damager, world).isEmpty());
			// Expects a 54-slot inventory (six rows) titled with the victim's name followed by
			// "DeathInventory".
			verify(server).createInventory(null, 54, "Bob DeathInventory");
			verify(created).addItem(SWORD);
			verify(killer).openInventory(created);
			verify(killer).sendMessage(PREFIX + "You have opened the DeathInventory of Bob.");
			verify(killer).playSound(any(), eq(Sound.NOTE_PLING), eq(1.0F), eq(2.0F));
		}
	}

	@Test
	public void killByMobOrMobsArrowLeavesDrops() {
		Zombie zombie = mock(Zombie.class);
		Arrow arrow = mock(Arrow.class);
		when(arrow.getShooter()).thenReturn(zombie);
		// A mob or a mob's arrow as damager leaves the single sword in the drop list.
		assertEquals(1, die(zombie, world).size());
		assertEquals(1, die(arrow, world).size());
	}

	@Test
	public void killInDisabledWorldLeavesDrops() {
		// The config change stays on the loaded plugin for later tests; the shared default world
		// is named "world", so it is not affected.
		plugin.getConfig().set("disabled-worlds", Arrays.asList("off"));
		assertEquals(1, die(player("Crafting"), world("off")).size());
	}

	@Test
	public void clickOnItemInDeathInventoryPlaysOrbPickup() {
		Player p = player("Crafting");
		click(p, "Bob DeathInventory", SWORD);
		verify(p).playSound(any(), eq(Sound.ORB_PICKUP), eq(1.0F), eq(1.0F));
		clearInvocations(p);
		// A null item, an AIR item, or a title without the marker must all stay silent.
		click(p, "Bob DeathInventory", null);
		click(p, "Bob DeathInventory", new ItemStack(Material.AIR));
		click(p, "Chest", SWORD);
		verify(p, never()).playSound(any(), any(Sound.class), anyFloat(), anyFloat());
	}

	@Test
	public void closingDeathInventoryPlaysPlingAndSays() {
		Player p = player("Crafting");
		pm.callEvent(new InventoryCloseEvent(view(p, "Chest")));
		verify(p, never()).sendMessage(anyString());
		pm.callEvent(new InventoryCloseEvent(view(p, "Bob DeathInventory")));
		verify(p).playSound(any(), eq(Sound.NOTE_PLING), eq(1.0F), eq(2.0F));
		verify(p).sendMessage(PREFIX + "You have closed the DeathInventory.");
		// The mocked top inventory holds one sword and one null slot, and exactly one natural drop
		// is expected.
		verify(world).dropItemNaturally(any(), any());
	}

	@Test
	public void deathOrRespawnClosesOpenDeathInventory() {
		Player open = player("Alice DeathInventory");
		Player other = player("Chest");
		for (Player p : new Player[] {open, other}) {
			// Each player gets a death and then a respawn, so the player with a death inventory
			// open is closed twice.
			pm.callEvent(new PlayerDeathEvent(p, new ArrayList<>(), 0, "died"));
			pm.callEvent(new PlayerRespawnEvent(p, null, false));
		}
		verify(open, times(2)).closeInventory();
		verify(other, never()).closeInventory();
	}

	/**
	 * Builds a victim whose last damage cause names the given damager, fires the death event and
	 * returns the drop list as the plugin left it.
	 */
	static List<ItemStack> die(Entity damager, World w) {
		Player victim = player("Crafting");
		when(victim.getName()).thenReturn("Bob");
		when(victim.getWorld()).thenReturn(w);
		// The cause is ENTITY_ATTACK even for arrows; only the damager entity varies.
		when(victim.getLastDamageCause()).thenReturn(new EntityDamageByEntityEvent(damager, victim, DamageCause.ENTITY_ATTACK, 1.0));
		// Copied into an ArrayList, because the plugin may empty the list and the fixed-size
		// Arrays.asList would throw on removal.
		List<ItemStack> drops = new ArrayList<>(Arrays.asList(SWORD));
		pm.callEvent(new PlayerDeathEvent(victim, drops, 0, "Bob died"));
		return drops;
	}

	/**
	 * Stubs slot 0 with the given item and fires a left-click pickup on it.
	 */
	static void click(Player p, String title, ItemStack item) {
		InventoryView v = view(p, title);
		when(v.getItem(0)).thenReturn(item);
		pm.callEvent(new InventoryClickEvent(v, SlotType.CONTAINER, 0, ClickType.LEFT, InventoryAction.PICKUP_ALL));
	}

	/**
	 * Each player stands in the shared default world, with an open view whose top inventory has
	 * the given title.
	 */
	static Player player(String openTitle) {
		Player p = mock(Player.class);
		when(p.getWorld()).thenReturn(world);
		InventoryView v = view(p, openTitle);
		when(p.getOpenInventory()).thenReturn(v);
		return p;
	}

	static InventoryView view(Player p, String title) {
		Inventory top = mock(Inventory.class);
		when(top.getTitle()).thenReturn(title);
		// Contents with a null slot check how closing treats empty slots.
		when(top.getContents()).thenReturn(new ItemStack[] {SWORD, null});
		InventoryView v = mock(InventoryView.class);
		when(v.getTopInventory()).thenReturn(top);
		when(v.getPlayer()).thenReturn(p);
		return v;
	}

	static World world(String name) {
		World w = mock(World.class);
		when(w.getName()).thenReturn(name);
		return w;
	}
}
