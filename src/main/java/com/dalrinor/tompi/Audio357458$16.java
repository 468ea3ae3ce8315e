package com.dalrinor.tompi;

import android.app.AlertDialog;

/**
 * Dialog listener bound to one audio item.
 */
final class Audio357458$16 implements AudioItemDialog.DialogListener {

  final Audio357458 activity;
  final AudioItem item;

  Audio357458$16(final Audio357458 activity, final AudioItem item) {
    super();
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onItemInfo(AudioItemInfo audioItemInfo) {
    Audio357458.access$3300(this.activity, this.item, audioItemInfo);
  }

  @Override
  public final void onButtonClick(final String inputText, final int whichButton) {
    // Only the neutral and positive buttons store the typed text. Any other button leaves
    // dialogInputText unchanged.
    switch (whichButton) {
      case AlertDialog.BUTTON_NEUTRAL:
      case AlertDialog.BUTTON_POSITIVE:
        this.activity.dialogInputText = inputText;
        break;
    }
  }
}
