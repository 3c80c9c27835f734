/*
 * Accessor interface on Gui. Casting the Gui to it returns the current action bar message
 * component and the value of its remaining display-time counter.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import net.minecraft.client.gui.Gui;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * 读取覆盖消息（ActionBar）的文本与剩余显示时间。
 */
@Mixin(Gui.class)
public interface GuiOverlayMessageAccessor {

    @Accessor("overlayMessageString")
    Component stabilizedTurret$getOverlayMessage();

    @Accessor("overlayMessageTime")
    int stabilizedTurret$getOverlayMessageTime();
}
