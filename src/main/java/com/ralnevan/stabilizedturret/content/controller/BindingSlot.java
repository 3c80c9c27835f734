/*
 * Enumerates the kinds of device a controller binding can point at, each built with an English and
 * a Chinese label. next() steps through the constants cyclically, and displayName() builds a
 * localisation key from the constant's name.
 */
package com.ralnevan.stabilizedturret.content.controller;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public enum BindingSlot {
    BEARING("unassigned physical bearing", "未分配物理轴承"),
    YAW("direction bearing", "方向机"),
    PITCH("elevation bearing", "高低机"),
    SEAT("operator seat", "操作座椅"),
    CANNON_MOUNT("cannon mount", "火炮底座"),
    MISSILE_LAUNCHER("anti-tank missile launcher", "反坦克导弹发射器"),
    LASER_DESIGNATOR("retired laser designator", "已移除的激光制导器"),
    RADAR_BEARING("radar bearing", "雷达轴承"),
    AA_MISSILE_LAUNCHER("air-defense missile launcher", "防空导弹发射器"),
    CRUISE_MISSILE_LAUNCHER("cruise missile / vertical launcher", "巡航导弹 / 垂直发射器"),
    AIRCRAFT_MISSILE_RACK("aircraft weapon rack", "机载武器挂架"),
    AIRCRAFT_RADAR("aircraft radar", "机载雷达"),
    POD("electro-optical pod", "光电吊舱"),
    POD_YAW("pod direction bearing", "吊舱方向机"),
    POD_PITCH("pod elevation bearing", "吊舱高低机"),
    REMOTE_CONTROLLER_HUB("remote controller terminal", "普通遥控器终端"),
    TWEAKED_CONTROLLER_HUB("advanced controller terminal", "高级遥控器终端"),
    AIRCRAFT_ROCKET_POD("aircraft rocket pod", "机载火箭巢"),
    CANNON_TURRET_POD("aircraft cannon pod", "机炮吊舱"),
    COUNTERMEASURE_LAUNCHER("countermeasure launcher", "热诱弹发射器"),
    REMOTE_WEAPON_STATION("remote weapon station", "遥控武器站"),
    BALLISTIC_MISSILE_LAUNCHER("ballistic missile launcher", "弹道导弹发射架"),
    IFF_TRANSPONDER("IFF transponder", "敌我识别应答机"),
    FORWARD_INDICATOR("forward indicator", "前进方向指示器"),
    WIRELESS_CONTROLLER_HUB("wireless controller processor", "无线控制器信号处理器");

    private final String englishName;
    private final String chineseName;

    BindingSlot(String englishName, String chineseName) {
        this.englishName = englishName;
        this.chineseName = chineseName;
    }

    /** Cycles to the next slot in declaration order, wrapping around at the end. */
    public BindingSlot next() {
        // Uses the constant's position in declaration order, so reordering or inserting constants
        // changes the cycle. Example: WIRELESS_CONTROLLER_HUB is ordinal 24 of 25, so (24 + 1) %
        // 25 = 0 and the result is BEARING.
        return values()[(ordinal() + 1) % values().length];
    }

    /** Returns the current-language purpose name through the mod localisation table. */
    public Component displayName() {
        return Component.translatable("screen.create_fire_control.device_type." + name().toLowerCase(Locale.ROOT));
    }
}
