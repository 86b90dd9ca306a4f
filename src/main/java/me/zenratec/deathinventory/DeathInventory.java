/*
 * When a player dies outside the worlds listed under "disabled-worlds", and the last hit came from
 * another player or from a projectile a player shot, the victim's drops are moved into a 54-slot
 * chest view and opened for that killer. Handlers spot these views only by the substring
 * "DeathInventory" in the title. Closing one drops whatever is left at the closer's feet, and
 * clicking a filled slot plays a sound. On death or respawn, a player who has such a view open has
 * it closed.
 */
package me.zenratec.deathinventory;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class DeathInventory extends JavaPlugin implements Listener, CommandExecutor {

	String enabled = ChatColor.GREEN + "Pepsi-DeathInventory has been Enabled, Made by: ExampleAuthor.";
	String disabled = ChatColor.RED + "Pepsi-DeathInventory has been Disabled, Made by: ExampleAuthor";

	@Override
	public void onEnable() {
		Server s = Bukkit.getServer();
		ConsoleCommandSender console = s.getConsoleSender();
		console.sendMessage(enabled);
		PluginManager pm = s.getPluginManager();
		// Registers this instance as the listener, so every @EventHandler method below receives
		// events; without it none of them run.
		pm.registerEvents(this, this);
		registerCommand("PepsiDeathInventory");
		// Copying defaults and then saving the default config is what lets isDisabledWorld find
		// the "disabled-worlds" list.
		getConfig().options().copyDefaults(true);
		saveDefaultConfig();
	}

	private void registerCommand(String cmd) {
		// The command must be declared in the plugin descriptor, or getCommand yields null here
		// and enabling stops.
		getCommand(cmd).setExecutor(this);
	}

	@Override
	public void onDisable() {
		Server s = Bukkit.getServer();
		ConsoleCommandSender console = s.getConsoleSender();
		console.sendMessage(disabled);
	}

	public boolean onCommand(CommandSender sender, Command command, String commandLabel, String[] args) {
		if(commandLabel.equalsIgnoreCase("PepsiDeathInventory") || commandLabel.equalsIgnoreCase("PDI")) {
			sender.sendMessage(prefix + "Main command, Made by: ExampleAuthor.");
		}
		// Returns true for every label, so the server never prints the usage text.
		return true;
	}

	@EventHandler
	public void onDeathGlitch(PlayerDeathEvent e){
		Player p = e.getEntity();
		if(isDisabledWorld(p.getWorld())) return;
		if(p.getOpenInventory().getTitle().contains("DeathInventory")){
			p.closeInventory();
		}
	}
	@EventHandler
	public void onRespawnGlitch(PlayerRespawnEvent e){
		Player p = e.getPlayer();
		if(isDisabledWorld(p.getWorld())) return;
		if(p.getOpenInventory().getTitle().contains("DeathInventory")){
			p.closeInventory();
		}
	}

	@EventHandler
	public void onDeath(PlayerDeathEvent e) {
		Player p = e.getEntity();
		if(isDisabledWorld(p.getWorld())) return;
		List<ItemStack> drops = e.getDrops();
		EntityDamageEvent ede = p.getLastDamageCause();
		// A null cause or a non-entity cause such as a fall fails the instanceof test, so no view
		// opens.
		if(!(ede instanceof EntityDamageByEntityEvent)){return;}
		EntityDamageByEntityEvent edb = (EntityDamageByEntityEvent) ede;
		Entity killerEntity = edb.getDamager();
		if (killerEntity instanceof Player) {
			Player k = (Player) killerEntity;
			openDeathInventory(k, p, drops);
		}
		if (killerEntity instanceof Projectile) {
			Projectile prj = (Projectile) killerEntity;
			// getShooter can be a non-player source such as a dispenser, and only players get the
			// view.
			if (!(prj.getShooter() instanceof Player)) {
				return;
			}
			Player shooter = (Player) prj.getShooter();
			openDeathInventory(shooter, p, drops);
		}
	}

	String prefix = ChatColor.DARK_RED + "[" + ChatColor.GOLD + "Pepsi-DeathInventory" + ChatColor.DARK_RED + "]" + ChatColor.WHITE + " ";

	public void openDeathInventory(Player k, Player p, List<ItemStack> drops) {
		// Checks the victim's world, not the killer's.
		if(isDisabledWorld(p.getWorld())) return;
		// The null holder marks the view for the close handler; a victim named Steve gives the
		// title "Steve DeathInventory".
		Inventory deathInventory = Bukkit.getServer().createInventory(null, 54, p.getName() + " DeathInventory");
		{
			for (ItemStack i : drops) {
				deathInventory.addItem(i);
			}
		}
		// Clearing the event's drop list stops the items from also landing on the ground, so the
		// view holds the only copies.
		drops.clear();
		k.openInventory(deathInventory);
		k.sendMessage(prefix + "You have opened the DeathInventory of " + p.getName() + ".");
		invSound(k);
	}

	@EventHandler
	public void onDeathInventoryClose(InventoryCloseEvent e) {
		if(!(e.getPlayer() instanceof Player)) return;
		if(!e.getInventory().getTitle().contains("DeathInventory")) return;
		Player p = (Player) e.getPlayer();
		// Only holderless views drop their contents, and each non-null stack falls at the closing
		// player's location.
		if(e.getInventory().getHolder() == null) {
			for (ItemStack i : e.getInventory().getContents()) {
				if(i != null) p.getWorld().dropItemNaturally(p.getLocation(), i);
			}
		}
		// This check comes after the drop, so in a disabled world the items still fall and only
		// the sound and message are skipped.
		if(isDisabledWorld(p.getWorld())) return;
		invSound(p);
		p.sendMessage(prefix + "You have closed the DeathInventory.");
	}

	@EventHandler
	public void onDeathInventoryClick(InventoryClickEvent e) {
		if(!(e.getWhoClicked() instanceof Player)) return;
		Player p = (Player) e.getWhoClicked();
		if(isDisabledWorld(p.getWorld())) return;
		if(!e.getInventory().getTitle().contains("DeathInventory")) return;
		// The click is never cancelled, so items can be taken freely; this only adds a sound on
		// filled slots.
		if(e.getCurrentItem() != null && e.getCurrentItem().getType() != Material.AIR) {
			clickSound(p);
		} else {
			return;
		}
	}

	private void clickSound(Player p) {
		p.playSound(p.getLocation(), Sound.ORB_PICKUP, 1.0F, 1.0F);
	}

	private void invSound(Player k) {
		// A pitch of 2.0 is the highest the client plays.
		k.playSound(k.getLocation(), Sound.NOTE_PLING, 1.0F, 2.0F);
	}

	public boolean isDisabledWorld(World w){
		// Reads the list again on every call and compares world names exactly, so case matters.
		return getConfig().getStringList("disabled-worlds").contains(w.getName());
	}

}
