package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.client.remote.InputChordCapture;
import com.ralnevan.stabilizedturret.content.bearing.YawLimits;
import com.ralnevan.stabilizedturret.content.controller.CannonRecoilSettings;
import com.ralnevan.stabilizedturret.content.controller.DriveByWireCompat;
import com.ralnevan.stabilizedturret.content.controller.RemoteControllerCompat;
import com.ralnevan.stabilizedturret.content.remote.ControllerInput;
import com.ralnevan.stabilizedturret.network.AircraftRadarControlPayload;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class StabilizerControllerScreen extends Screen {
	private enum ButtonTone { NORMAL, GREEN, RED }

	/**
	 * Lets other code draw a button in brass style. Only the NORMAL and GREEN tones are reachable
	 * from here.
	 */
	public static void renderBrassButton(GuiGraphics graphics, Button button, boolean green) {
		BrassButton.draw(graphics, button, green ? ButtonTone.GREEN : ButtonTone.NORMAL);
	}

	private enum Page {
		HOME,
		FIRE_CONTROL,
		BEARING_GROUPS,
		BEARING_GROUP,
		BEARING_GLOBAL_SELECT,
		BEARING_GLOBAL,
		PITCH_SELECT,
		YAW_SELECT,
		PITCH,
		YAW,
		VIEW,
		AIM_POINT,
		SCOPE_PRESETS,
		POD_CANNON,
		RADAR,
		AIRCRAFT,
		AIRCRAFT_RADAR,
		RADAR_SEARCH_PRESETS,
		RADAR_DISTANCE_PRESETS,
		INPUTS,
		WEAPON_INPUTS,
		RADAR_KEYS,
		DEVICES
	}

	private Page page = Page.HOME;
	private AircraftRadarControlPayload.Action capturingRadarKey;
	private final InputChordCapture radarCapture = new InputChordCapture();
	private RemoteKeyDropdown openRemoteKeyDropdown;
	private RemoteKeyDropdown capturingRemoteKey;
	private final InputChordCapture wirelessCapture = new InputChordCapture();
	private final List<AbstractWidget> contentWidgets = new ArrayList<>();
	private double scrollOffset;
	private PageScrollSlider scrollSlider;
	private Button structurePreviewButton;

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// While a radar key is being captured, every mouse button is a chord press. The click is
		// always consumed, and the page is rebuilt only when the capture reports a change.
		if (capturingRadarKey != null) {
			if (radarCapture.press(ControllerInput.channel(true, button))) rebuildPage();
			return true;
		}
		if (capturingRemoteKey != null) {
			RemoteKeyDropdown capture = capturingRemoteKey;
			if (capture.type() == RemoteControllerCompat.Type.WIRELESS) {
				if (wirelessCapture.press(ControllerInput.channel(true, button))) rebuildPage();
				return true;
			}
			// A null signal means this controller type has no key mapped to that mouse button. The
			// capture stays open and a notice is shown on the action bar.
			String signal = ControllerKeyMappingCompat.signalForMouseButton(capture.type(), button);
			if (signal == null) {
				if (minecraft != null && minecraft.player != null) {
					minecraft.player.displayClientMessage(Component.translatable(capture.type() == RemoteControllerCompat.Type.ADVANCED
						? "message.create_fire_control.advanced_key_not_bound"
						: "message.create_fire_control.normal_key_not_bound"), true);
				}
			} else {
				selectRemoteKey(capture.type(), capture.action(), signal);
			}
			return true;
		}
		// The scroll slider is tested before any other widget. If the pointer is over it but it
		// refuses the click, false is returned and no other widget sees the click.
		if (scrollSlider != null && scrollSlider.isMouseOver(mouseX, mouseY)) {
			if (scrollSlider.mouseClicked(mouseX, mouseY, button)) {
				setFocused(scrollSlider);
				setDragging(true);
				return true;
			}
			return false;
		}
		// The preview button is tried before the viewport check, so it still answers clicks
		// outside the content area. An open dropdown blocks it.
		if (openRemoteKeyDropdown == null
			&& structurePreviewButton != null
			&& structurePreviewButton.mouseClicked(mouseX, mouseY, button)) {
			return true;
		}
		if (openRemoteKeyDropdown == null) {
			// Content widgets scrolled under the panel edges must not be clickable, so clicks
			// outside the viewport never reach them.
			boolean handled = isInsideContentViewport(mouseX, mouseY)
				&& super.mouseClicked(mouseX, mouseY, button);
			// A left click on empty space drops focus from a number box, which makes the box
			// rewrite its text to the accepted value.
			if (!handled && button == 0 && getFocused() instanceof AircraftNumberBox) {
				setFocused(null);
			}
			return handled;
		}
		RemoteKeyDropdown dropdown = openRemoteKeyDropdown;
		RemoteKeyDropdownLayout layout = remoteKeyDropdownLayout(dropdown);
		// The 4-pixel margin around the grid counts as inside. A click further out only closes the
		// dropdown and is consumed, so it never reaches the widgets underneath.
		boolean inside = mouseX >= layout.x() - 4 && mouseX < layout.x() + layout.width() + 4
			&& mouseY >= layout.y() - 4 && mouseY < layout.y() + layout.height() + 4;
		if (!inside) {
			openRemoteKeyDropdown = null;
			rebuildPage();
			return true;
		}
		if (button != 0) return true;
		int localX = (int) mouseX - layout.x();
		int localY = (int) mouseY - layout.y();
		int column = localX / (layout.cellWidth() + layout.gap());
		int row = localY / (layout.cellHeight() + layout.gap());
		// Truncating division rounds negative offsets toward zero, so the 4-pixel margin would
		// land in column 0 without the localX >= 0 check. With cellWidth 40 and gap 2 the stride
		// is 42: localX 85 is column 2 (85 % 42 = 1, inside the cell), while localX 82 is column 1
		// with remainder 40, which falls in the gap and is ignored.
		boolean inCell = localX >= 0 && localY >= 0
			&& column >= 0 && column < layout.columns()
			&& row >= 0 && localX % (layout.cellWidth() + layout.gap()) < layout.cellWidth()
			&& localY % (layout.cellHeight() + layout.gap()) < layout.cellHeight();
		if (!inCell) return true;
		// Entry 0 clears the binding; later entries map onto the key list.
		int entry = row * layout.columns() + column;
		String[] keys = DriveByWireCompat.keys(dropdown.type());
		if (entry == 0) selectRemoteKey(dropdown.type(), dropdown.action(), "");
		else if (entry <= keys.length) selectRemoteKey(dropdown.type(), dropdown.action(), keys[entry - 1]);
		return true;
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (capturingRadarKey != null) {
			String channel = ControllerInput.scrollChannel(scrollY);
			// A wheel step has no release, so the capture is finished right away. The page is
			// rebuilt before the capture is finished.
			if (radarCapture.press(channel)) {
				rebuildPage();
				finishRadarCapture(channel);
			}
			return true;
		}
		if (capturingRemoteKey != null) {
			RemoteKeyDropdown capture = capturingRemoteKey;
			if (capture.type() == RemoteControllerCompat.Type.WIRELESS) {
				String wheel = ControllerInput.scrollChannel(scrollY);
				// An empty channel from scrollChannel is skipped, so it is never recorded as a
				// wireless input.
				if (!wheel.isEmpty() && wirelessCapture.press(wheel)) finishWirelessCapture(wheel);
				return true;
			}
			String signal = ControllerKeyMappingCompat.signalForMouseScroll(capture.type(), scrollY);
			if (signal != null) selectRemoteKey(capture.type(), capture.action(), signal);
			return true;
		}
		// 28 pixels per wheel step. A positive scrollY (wheel up) lowers the offset, and scrolling
		// only applies when content overflows and the pointer is over the panel.
		if (maximumScrollOffset() > 0.0D
			&& viewportPanelBounds().contains(mouseX, mouseY)) {
			setScrollOffset(scrollOffset - scrollY * 28.0D, true);
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	@Override
	public void setFocused(GuiEventListener focused) {
		super.setFocused(focused);
		// On the aircraft and radar pages, focusing a content widget (for example with Tab)
		// scrolls it into view. A widget at y 30 with content top 40 lowers the offset by 10.
		if ((page != Page.AIRCRAFT && page != Page.AIRCRAFT_RADAR && page != Page.RADAR_SEARCH_PRESETS && page != Page.RADAR_DISTANCE_PRESETS)
			|| !(focused instanceof AbstractWidget widget)
			|| !contentWidgets.contains(widget)) return;
		PanelBounds viewport = viewportPanelBounds();
		int top = contentTop(viewport);
		// This 7-pixel bottom inset matches the one in isInsideContentViewport.
		int bottom = viewport.bottom() - 7;
		if (widget.getY() < top) setScrollOffset(scrollOffset + widget.getY() - top, true);
		else if (widget.getBottom() > bottom) setScrollOffset(scrollOffset + widget.getBottom() - bottom, true);
	}

	private boolean isInsideContentViewport(double mouseX, double mouseY) {
		PanelBounds viewport = viewportPanelBounds();
		// When the scroll slider is shown, 10 extra pixels on the right are kept out of the
		// clickable content area.
		int right = viewport.right() - (scrollSlider == null ? 7 : 17);
		return mouseX >= viewport.left() + 7
			&& mouseX < right
			&& mouseY >= contentTop(viewport)
			&& mouseY < viewport.bottom() - 7;
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	private static final class AircraftNumberBox extends EditBox {
		private double acceptedValue;
		private boolean needsNormalization;

		private AircraftNumberBox(Font font, int x, int y, double initialValue,
			double min, double max, DoubleConsumer consumer) {
			super(font, x, y, 60, 20, Component.empty());
			acceptedValue = initialValue;
			setValue(formatAircraftNumber(acceptedValue));
			// The flag is set before parsing, so text that does not parse (such as "" or "-")
			// keeps it set. With min 0 and max 100, typing 150 passes 100 to the consumer, and the
			// box shows 150 until focus leaves.
			setResponder(text -> {
				needsNormalization = true;
				try {
					double typed = Double.parseDouble(text);
					acceptedValue = Math.clamp(typed, min, max);
					needsNormalization = typed != acceptedValue;
					consumer.accept(acceptedValue);
				} catch (NumberFormatException ignored) {
				}
			});
		}

		@Override
		public void setFocused(boolean focused) {
			// The old focus is read before super changes it, so the text is rewritten only on a
			// real change from focused to unfocused.
			boolean underFocus = isFocused();
			super.setFocused(focused);
			if (underFocus && !focused && needsNormalization) {
				setValue(formatAircraftNumber(acceptedValue));
			}
		}
	}

	private static final class OffsetSlider extends AbstractSliderButton {
		private final Component axis;
		private final DoubleConsumer consumer;
		private final double limit;
		private List<Double> markers = List.of();

		private OffsetSlider(int x, int y, int width, int height, Component axis,
			double actual, double limit, DoubleConsumer consumer) {
			super(x, y, width, height, Component.empty(), toSlider(actual, limit));
			this.axis = axis;
			this.consumer = consumer;
			this.limit = limit;
			updateMessage();
		}

		private void setActualValue(double actual) {
			value = toSlider(actual, limit);
			updateMessage();
		}

		private void setMarkers(List<Double> actualValues) {
			// A null list gives no markers, and NaN or infinite values are dropped before mapping.
			markers = actualValues == null ? List.of() : actualValues.stream()
				.filter(Double::isFinite)
				.map(actual -> toSlider(actual, limit))
				.toList();
		}

		@Override
		protected void updateMessage() {
			setMessage(Component.empty().append(axis).append(": " + formatOffset(toActual(value), limit)));
		}

		@Override
		protected void applyValue() {
			// The slider position is snapped to the rounded value, so the handle always matches
			// what the consumer received.
			double actual = roundOffset(toActual(value), limit);
			value = toSlider(actual, limit);
			consumer.accept(actual);
			updateMessage();
		}

		@Override
		public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			int left = getX();
			int top = getY();
			int right = left + width;
			int bottom = top + height;
			graphics.fill(left, top, right, bottom, 0xFF514C42);
			graphics.fill(left + 1, top + 1, right - 1, bottom - 1,
				!active ? 0xFFAAAAAA : isHovered() ? 0xFFEAD9AE : 0xFFD8C59B);
			int trackY = top + 19;
			graphics.fill(left + 7, trackY - 1, right - 7, trackY + 2, 0xFF5B554A);
			for (double marker : markers) {
				// The track is inset 7 pixels on each side. With width 200 and slider value 0.5
				// the mark is at left + 100.
				int markerX = left + 7 + (int) Math.round(marker * (width - 14));
				graphics.fill(markerX - 2, trackY - 4, markerX + 3, trackY + 5, 0xFF3F7A9E);
			}
			int handleX = left + 7 + (int) Math.round(value * (width - 14));
			graphics.fill(handleX - 3, trackY - 5, handleX + 4, trackY + 6, 0xFF493F31);
			graphics.fill(handleX - 2, trackY - 4, handleX + 3, trackY + 5,
				active ? 0xFFC9A34A : 0xFF888888);
			Font font = Minecraft.getInstance().font;
			graphics.drawString(font, getMessage(), left + (width - font.width(getMessage())) / 2, top + 3,
				active ? 0xFF2F2A23 : 0xFF666666, false);
		}

		/**
		 * This maps [-limit, limit] onto [0, 1]. With limit 5, an actual value of 2.5 gives (2.5 +
		 * 5) / 10 = 0.75. limit must not be zero.
		 */
		private static double toSlider(double actual, double limit) {
			return (roundOffset(actual, limit) + limit) / (2.0D * limit);
		}

		private double toActual(double slider) {
			return slider * (2.0D * limit) - limit;
		}
	}

	private static final class YawLimitSlider extends AbstractSliderButton {
		private final Component axis;
		private final DoubleConsumer consumer;
		private List<Double> markers = List.of();

		private YawLimitSlider(int x, int y, int width, int height, Component axis,
			double actual, DoubleConsumer consumer) {
			super(x, y, width, height, Component.empty(), toSlider(actual));
			this.axis = axis;
			this.consumer = consumer;
			updateMessage();
		}

		private void setActualValue(double actual) {
			value = toSlider(actual);
			updateMessage();
		}

		private void setMarkers(List<Double> actualValues) {
			markers = actualValues == null ? List.of() : actualValues.stream()
				.filter(Double::isFinite)
				.map(YawLimitSlider::toSlider)
				.toList();
		}

		@Override
		protected void updateMessage() {
			// Only 180 degrees, the top of the slider, shows the unlimited label. Every other
			// position shows degrees.
			setMessage(Component.empty().append(axis).append(": " + (toActual(value) >= 180.0D
				? Component.translatable("screen.create_fire_control.yaw_unlimited").getString()
				: String.format(Locale.ROOT, "%.2f°", toActual(value)))));
		}

		@Override
		protected void applyValue() {
			// The limit is clamped by YawLimits, then rounded to hundredths: 45.678 becomes 45.68.
			double actual = Math.round(YawLimits.clamp(toActual(value)) * 100.0D) / 100.0D;
			value = toSlider(actual);
			consumer.accept(actual);
			updateMessage();
		}

		@Override
		public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			int left = getX();
			int top = getY();
			int right = left + width;
			int bottom = top + height;
			graphics.fill(left, top, right, bottom, 0xFF514C42);
			graphics.fill(left + 1, top + 1, right - 1, bottom - 1,
				isHovered() ? 0xFFEAD9AE : 0xFFD8C59B);
			int trackY = top + 19;
			graphics.fill(left + 7, trackY - 1, right - 7, trackY + 2, 0xFF5B554A);
			for (double marker : markers) {
				int markerX = left + 7 + (int) Math.round(marker * (width - 14));
				graphics.fill(markerX - 2, trackY - 4, markerX + 3, trackY + 5, 0xFF3F7A9E);
			}
			int handleX = left + 7 + (int) Math.round(value * (width - 14));
			graphics.fill(handleX - 3, trackY - 5, handleX + 4, trackY + 6, 0xFF493F31);
			graphics.fill(handleX - 2, trackY - 4, handleX + 3, trackY + 5, 0xFFC9A34A);
			Font font = Minecraft.getInstance().font;
			graphics.drawString(font, getMessage(), left + (width - font.width(getMessage())) / 2, top + 3,
				0xFF2F2A23, false);
		}

		/**
		 * 0 to 180 degrees maps onto 0 to 1, so 90 gives 0.5.
		 */
		private static double toSlider(double actual) {
			return YawLimits.clamp(actual) / 180.0D;
		}

		private static double toActual(double slider) {
			return slider * 180.0D;
		}
	}

	private static final class CannonRecoilSlider extends AbstractSliderButton {
		private final Component label;
		private final DoubleConsumer consumer;

		private CannonRecoilSlider(int x, int y, int width, int height, Component label,
			double percent, DoubleConsumer consumer) {
			// The slider value is the percentage divided by 100, after clamping with
			// CannonRecoilSettings.
			super(x, y, width, height, Component.empty(), CannonRecoilSettings.clamp(percent) / 100.0D);
			this.label = label;
			this.consumer = consumer;
			updateMessage();
		}

		private void setActualValue(double percent) {
			value = CannonRecoilSettings.clamp(percent) / 100.0D;
			updateMessage();
		}

		@Override
		protected void updateMessage() {
			setMessage(Component.empty().append(label).append(": " + formatRecoil(value * 100.0D)));
		}

		@Override
		protected void applyValue() {
			// The percentage is rounded to hundredths. A slider value of 0.123456 gives 12.35
			// percent and a stored value of 0.1235.
			double percent = Math.round(value * 100.0D * 100.0D) / 100.0D;
			value = percent / 100.0D;
			consumer.accept(percent);
			updateMessage();
		}

		@Override
		public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			int left = getX(), top = getY(), right = left + width;
			graphics.fill(left, top, right, top + height, 0xFF514C42);
			graphics.fill(left + 1, top + 1, right - 1, top + height - 1,
				isHovered() ? 0xFFEAD9AE : 0xFFD8C59B);
			int trackY = top + 19;
			graphics.fill(left + 7, trackY - 1, right - 7, trackY + 2, 0xFF5B554A);
			int handleX = left + 7 + (int) Math.round(value * (width - 14));
			graphics.fill(handleX - 3, trackY - 5, handleX + 4, trackY + 6, 0xFF493F31);
			graphics.fill(handleX - 2, trackY - 4, handleX + 3, trackY + 5, 0xFFC9A34A);
			Font font = Minecraft.getInstance().font;
			graphics.drawString(font, getMessage(), left + (width - font.width(getMessage())) / 2, top + 3,
				0xFF2F2A23, false);
		}
	}

	private static final class AimOffsetSlider extends AbstractSliderButton {
		private final Component axis;
		private final DoubleConsumer consumer;

		private AimOffsetSlider(int x, int y, int width, int height, Component axis,
			double actual, DoubleConsumer consumer) {
			super(x, y, width, height, Component.empty(), toSlider(actual));
			this.axis = axis;
			this.consumer = consumer;
			updateMessage();
		}

		private void setActualValue(double actual) {
			value = toSlider(actual);
			updateMessage();
		}

		@Override
		protected void updateMessage() {
			setMessage(Component.empty()
				.append(axis)
				.append(": " + formatAimOffset(toActual(value)) + "%"));
		}

		@Override
		protected void applyValue() {
			double actual = roundAimOffset(toActual(value));
			value = toSlider(actual);
			consumer.accept(actual);
			updateMessage();
		}

		@Override
		public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			int left = getX();
			int top = getY();
			int right = left + width;
			int bottom = top + height;
			graphics.fill(left, top, right, bottom, 0xFF514C42);
			graphics.fill(left + 1, top + 1, right - 1, bottom - 1,
				isHovered() ? 0xFFEAD9AE : 0xFFD8C59B);
			int trackY = top + 19;
			graphics.fill(left + 7, trackY - 1, right - 7, trackY + 2, 0xFF5B554A);
			int handleX = left + 7 + (int) Math.round(value * (width - 14));
			graphics.fill(handleX - 3, trackY - 5, handleX + 4, trackY + 6, 0xFF493F31);
			graphics.fill(handleX - 2, trackY - 4, handleX + 3, trackY + 5, 0xFF73C6D0);
			Font font = Minecraft.getInstance().font;
			graphics.drawString(font, getMessage(), left + (width - font.width(getMessage())) / 2, top + 3,
				0xFF2F2A23, false);
		}

		/**
		 * -45 maps to 0, 0 maps to 0.5 and 45 maps to 1. The actual value is rounded first, so the
		 * handle sits on a reachable step.
		 */
		private static double toSlider(double actual) {
			return (roundAimOffset(actual) + 45.0D) / 90.0D;
		}

		private static double toActual(double slider) {
			return slider * 90.0D - 45.0D;
		}
	}

	private static final class BrassButton extends Button {
		private ButtonTone tone = ButtonTone.NORMAL;

		private BrassButton(int x, int y, int width, int height, Component message,
			OnPress onPress) {
			super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
		}

		private BrassButton setTone(ButtonTone tone) {
			this.tone = tone;
			return this;
		}

		@Override
		protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			draw(graphics, this, tone);
		}

		private static void draw(GuiGraphics graphics, Button button, ButtonTone tone) {
			final int fill = switch (tone) {
				case NORMAL -> button.isHovered() ? 0xFF777064 : 0xFF5F5A50;
				case GREEN -> button.isHovered() ? 0xFF64815A : 0xFF506C49;
				case RED -> button.isHovered() ? 0xFF8A6258 : 0xFF704E47;
			};
			// An inactive button always gets the grey fill, whatever its tone.
			int background = button.active ? fill : 0xFF4A4842;
			int x = button.getX(), y = button.getY(), width = button.getWidth(), height = button.getHeight();
			graphics.fill(x, y, x + width, y + height, 0xFF302C26);
			graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFFB8903D);
			graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, background);
			graphics.fill(x + 3, y + 3, x + width - 3, y + 4, 0x35FFFFFF);
			// The scissor clips long labels inside the 4-pixel bezel. (height - 8) / 2 places the
			// text row: a height of 20 gives y + 6.
			graphics.enableScissor(x + 4, y + 2, x + width - 4, y + height - 2);
			Font font = Minecraft.getInstance().font;
			graphics.drawString(font, button.getMessage(),
				x + (width - font.width(button.getMessage())) / 2, y + (height - 8) / 2,
				button.active ? 0xFFF4EBD5 : 0xFF9A958A, false);
			graphics.disableScissor();
		}
	}

	private record RemoteKeyDropdown(RemoteControllerCompat.Type type, int action, int x, int y, int buttonWidth) {}

	private record RemoteKeyDropdownLayout(int x, int y, int width, int height, int columns, int cellWidth, int cellHeight, int gap) {}

	private record PanelSize(int width, int height) {}

	private record PanelBounds(int left, int top, int right, int bottom) {
		private boolean contains(double mouseX, double mouseY) {
			return mouseX >= left && mouseX < right && mouseY >= top && mouseY < bottom;
		}
	}

	private final class PageScrollSlider extends AbstractSliderButton {

		private PageScrollSlider(int x, int y, int width, int height, double value) {
			super(x, y, width, height, Component.empty(), value);
			updateMessage();
		}

		private void setScrollFraction(double fraction) {
			// Values outside 0 to 1 are clamped, so the handle stays inside the track.
			value = Math.max(0.0D, Math.min(1.0D, fraction));
			updateMessage();
		}

		@Override
		protected void updateMessage() {
			setMessage(Component.empty());
		}

		@Override
		protected void applyValue() {
			setScrollOffset(value * maximumScrollOffset(), false);
		}

		@Override
		public void onClick(double mouseX, double mouseY) {
			setValueFromMouse(mouseY);
		}

		@Override
		protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
			setValueFromMouse(mouseY);
		}

		private void setValueFromMouse(double mouseY) {
			// A 5-pixel inset at each end. With height 100, a pointer 50 pixels below the top
			// gives (50 - 5) / 90 = 0.5. The max with 1 keeps sliders 10 pixels or shorter from
			// dividing by zero or a negative.
			value = Math.max(0.0D, Math.min(1.0D,
				(mouseY - getY() - 5.0D) / Math.max(1.0D, height - 10.0D)));
			applyValue();
		}

		@Override
		public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			int left = getX();
			int top = getY();
			int right = left + width;
			int bottom = top + height;
			graphics.fill(left, top, right, bottom, 0xFF302C26);
			graphics.fill(left + 1, top + 1, right - 1, bottom - 1, 0xFFB8903D);
			int trackX = left + width / 2;
			graphics.fill(trackX - 1, top + 3, trackX + 2, bottom - 3, 0xFF514C42);
			int handleY = top + 5 + (int) Math.round(value * (height - 10));
			graphics.fill(left + 2, handleY - 4, right - 2, handleY + 5,
				isHovered() ? 0xFFEAD9AE : 0xFFD8C59B);
		}
	}
}
