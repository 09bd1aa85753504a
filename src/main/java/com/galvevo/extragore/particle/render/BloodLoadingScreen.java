/*
 * A Screen that draws its title centred over a background while BloodParticleHandler reports
 * shader preparation. Once preparation ends, it passes previous, or null when f_96541_.f_91073_ is
 * null, to f_96541_.m_91152_.
 */
package com.galvevo.extragore.particle.render;

import com.galvevo.extragore.particle.BloodParticleHandler;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class BloodLoadingScreen extends Screen {
 private final Screen previous;
 private boolean presented;

 public BloodLoadingScreen(Screen previous) {
  super(Component.m_237115_("extragore.loading.effects"));
  this.previous = previous;
 }

 public boolean presented() { return presented; }
 public void m_86600_() { if (f_96541_ != null && !BloodParticleHandler.preparingShaders()) f_96541_.m_91152_(f_96541_.f_91073_ == null ? null : previous); }

 public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
  m_280039_(graphics);
  graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, f_96544_ / 2 - 50, 0xffffff);
  // Becomes true after the first draw, so callers can tell the screen was actually shown.
  presented = true;
 }

 public boolean m_6913_() { return false; }
 @Override
 public boolean m_7043_() { return previous != null && previous.m_7043_(); }
}
