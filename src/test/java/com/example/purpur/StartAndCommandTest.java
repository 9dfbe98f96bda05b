/*
 * Checks that enabling writes the default config into the plugin's data folder, and that the
 * reload command answers only operators and holders of the reload permission.
 */
package com.example.purpur;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Jobs 1 and 2: enabling, and /custom-enchants reload. */
class StartAndCommandTest extends ServerTest {
    @Test
    void enablingWritesTheDefaultConfigIntoTheDataFolder() throws Exception {
        // The data folder is the CustomEnchants directory inside the temp plugins folder.
        File config = new File(pluginsFolder, "CustomEnchants/config.yml");
        assertTrue(config.isFile());
        assertTrue(Files.readString(config.toPath()).contains("revert-seconds: 10"));
    }

    @Test
    void reloadRereadsTheConfigForOperatorsAndPermissionHoldersOnly() throws Exception {
        Block block = world.getBlockAt(0, 64, 0);
        block.setType(Material.IRON_ORE);
        player.getInventory().setItemInMainHand(flagged(Material.DIAMOND_PICKAXE, "auto_smelt"));
        // Only the file changes here; autosmelt stays active until someone allowed runs the
        // reload.
        Files.writeString(new File(plugin.getDataFolder(), "config.yml").toPath(), "enchants: {autosmelt: {enabled: false}}\n");

        Player stranger = new Player(player.getLocation());
        // A player with neither op nor the permission is refused and nothing is reloaded.
        Bukkit.dispatchCommand(stranger, "custom-enchants reload");
        Player holder = new Player(player.getLocation());
        holder.addPermission("custom-enchants.reload");
        // Without the reload argument a permission holder gets the usage line instead.
        Bukkit.dispatchCommand(holder, "custom-enchants");
        Bukkit.dispatchCommand(holder, "custom-enchants reload");
        player.setOp(true);
        Bukkit.dispatchCommand(player, "custom-enchants reload");

        assertEquals(List.of("Нет прав."), plain(stranger.getReceivedMessages()));
        assertEquals(List.of("Использование: /custom-enchants reload", "CustomEnchants: конфиг перезагружен."),
                plain(holder.getReceivedMessages()));
        assertEquals(List.of("CustomEnchants: конфиг перезагружен."), plain(player.getReceivedMessages()));
        player.breakBlock(block);
        // Raw iron rather than an ingot proves the reload applied the new config with autosmelt
        // disabled.
        assertEquals(List.of("RAW_IRON x1"), itemsOnGround());
    }
}
