package com.evmero.preloadinstall.stubs;

import android.hardware.input.InputManager;
import android.view.InputEvent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManager;

/**
 * Stand-in for the device's input injection behind InputManager.injectInputEvent, which keeps
 * nothing in Robolectric: keeps each injected event.
 */
@Implements(InputManager.class)
public class ShadowKeyInjection extends ShadowInputManager {
  public final List<InputEvent> events = new ArrayList<>();

  @Implementation
  @Override
  protected boolean injectInputEvent(InputEvent event, int mode) {
    events.add(event);
    System.out.println("[input] injected " + event);
    return true;
  }
}
