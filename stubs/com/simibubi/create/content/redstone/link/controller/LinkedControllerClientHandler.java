// Stand-in for com.simibubi.create.content.redstone.link.controller.LinkedControllerClientHandler (host/library code not served by any registry): only the members this mod calls.
package com.simibubi.create.content.redstone.link.controller;

public class LinkedControllerClientHandler {
}
