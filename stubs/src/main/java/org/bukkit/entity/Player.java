// Stands in for the Paper server API: a player, with the actions a server performs for one.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player extends Entity implements CommandSender {
    private static final double EYE_HEIGHT = 1.62;

    private final PlayerInventory inventory = new PlayerInventory();
    private final Inventory enderChest = new Inventory(27, null);
    private final Set<String> permissions = new HashSet<>();
    private final List<Component> receivedMessages = new ArrayList<>();
    private boolean op;
    private boolean sneaking;
    private InventoryView openInventory;

    public Player(Location location) {
        super(location);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public Inventory getEnderChest() {
        return enderChest;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public Location getEyeLocation() {
        // This stays 1.62 above the feet even while sneaking, whereas the game lowers a sneaking
        // player's eyes.
        return location.add(0, EYE_HEIGHT, 0);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only permissions added here count and being op grants none, whereas in Bukkit an op also
        // holds every unset permission whose default is op, including unregistered ones.
        return permissions.contains(permission);
    }

    public void addPermission(String permission) {
        permissions.add(permission);
    }

    @Override
    public void sendMessage(Component message) {
        receivedMessages.add(message);
    }

    /** What the player's client has been sent, oldest first. */
    public List<Component> getReceivedMessages() {
        return new ArrayList<>(receivedMessages);
    }

    public InventoryView openInventory(Inventory inventory) {
        openInventory = new InventoryView(this, inventory);
        return openInventory;
    }

    public InventoryView getOpenInventory() {
        return openInventory;
    }

    /**
     * Breaks the block with the held item as the server does: fires BlockBreakEvent and, unless it is
     * cancelled, drops the block's drops while drop items is on, drops the event's experience as an
     * orb and turns the block into air.
     */
    public boolean breakBlock(Block block) {
        Collection<ItemStack> drops = block.getDrops(inventory.getItemInMainHand(), this);
        BlockBreakEvent event = new BlockBreakEvent(block, this);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        if (event.isDropItems()) {
            for (ItemStack drop : drops) {
                block.getWorld().dropItemNaturally(block.getLocation(), drop);
            }
        }
        if (event.getExpToDrop() > 0) {
            block.getWorld().spawn(block.getLocation(), ExperienceOrb.class, orb -> orb.setExperience(event.getExpToDrop()));
        }
        // The held tool loses no durability here, unlike in the game.
        block.setType(Material.AIR);
        return true;
    }

    /** The player arrives at the location, then PlayerMoveEvent is fired. */
    public void moveTo(Location to) {
        location = to;
        Bukkit.getPluginManager().callEvent(new PlayerMoveEvent(this));
    }
}
