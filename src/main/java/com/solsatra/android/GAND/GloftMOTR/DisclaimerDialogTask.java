/*
 * Builds and shows the disclaimer dialog in the device's original language when run as a Runnable.
 * It first picks an index into the DisclaimerConfig tables by matching the original locale's
 * language code. It then fills a DialogBuilder with the app name, the message and the agree and
 * disagree texts and listeners. Finally it inflates a custom layout into a CustomAlertDialog by
 * hand, showing or hiding each part by whether the builder holds it. Agreeing goes to
 * DisclaimerAgreeListener; disagreeing or releasing back exits the game.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.content.res.Resources;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

final class DisclaimerDialogTask implements Runnable {
   final SmsModel owner;

   DisclaimerDialogTask(SmsModel owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      LocaleManager localeManager = SmsModel.smsWrapper;
      String debugText = " Utils.getDeviceLanguage() " + LocaleManager.getOriginalLocale().getLanguage();
      int currentLang = 0;

      // Index 0 is kept when no code matches. The compare is case-sensitive, and the loop never
      // stops early, so a later duplicate code wins. For example, codes {en, fr, de} with language
      // fr give currentLang 1.
      for(int i = 0; i < DisclaimerConfig.LANGUAGE_CODES.length; ++i) {
         localeManager = SmsModel.smsWrapper;
         if (LocaleManager.getOriginalLocale().getLanguage().equals(DisclaimerConfig.LANGUAGE_CODES[i])) {
            currentLang = i;
         }
      }

      debugText = " currentLang " + currentLang;
      debugText = " Start.s_instStart.getResources().getString(R.string.MIDlet_Name) " + Start.activity.getResources().getString(R.string.MIDlet_Name);
      debugText = " Popup_dusclaimer_agreement_Config.MAIN_CONTENT[currentLang]) " + DisclaimerConfig.MAIN_CONTENT[currentLang];
      debugText = " Popup_dusclaimer_agreement_Config.AGREE[currentLang] " + DisclaimerConfig.AGREE[currentLang];
      debugText = " Popup_dusclaimer_agreement_Config.DISAGREE[currentLang] " + DisclaimerConfig.DISAGREE[currentLang];
      // The builder only holds values here; its fields are read back below to assemble the dialog.
      DialogBuilder builder = new DialogBuilder(Start.activity);
      builder.title = Start.activity.getResources().getString(R.string.MIDlet_Name);
      builder.message = Start.activity.getResources().getString(DisclaimerConfig.MAIN_CONTENT[currentLang]);
      String buttonText = Start.activity.getResources().getString(DisclaimerConfig.AGREE[currentLang]);
      DisclaimerAgreeListener agreeListener = new DisclaimerAgreeListener(this);
      builder.positiveText = buttonText;
      builder.positiveListener = agreeListener;
      buttonText = Start.activity.getResources().getString(DisclaimerConfig.DISAGREE[currentLang]);
      DisclaimerCancelListener cancelListener = new DisclaimerCancelListener(this);
      builder.negativeText = buttonText;
      builder.negativeListener = cancelListener;
      builder.keyListener = new DisclaimerBackKeyListener(this);
      // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
      final LayoutInflater inflater = (LayoutInflater)builder.context.getSystemService("layout_inflater");
      CustomAlertDialog dialog = new CustomAlertDialog(builder.context, R.style.Theme_Dialog);
      final View view = inflater.inflate(R.layout.custom_alert_dialog, null);
      dialog.addContentView(view, new ViewGroup.LayoutParams(-1, -2));
      // Each optional part follows one rule: fill it when the builder has a value, otherwise hide
      // it with visibility 8 (GONE); 0 is VISIBLE.
      if (builder.title != null) {
         ((TextView)view.findViewById(R.id.title_dialog)).setText(builder.title);
      } else {
         view.findViewById(R.id.dialog_layout_title).setVisibility(8);
      }

      // Newlines become <br> before HTML parsing, because Html.fromHtml treats plain line breaks
      // as spaces. LinkMovementMethod makes links in the message clickable.
      if (builder.message != null) {
         ((TextView)view.findViewById(R.id.tv_dialog_message_content)).setText(Html.fromHtml(builder.message.replace("\n", "<br>")));
         ((TextView)view.findViewById(R.id.tv_dialog_message_content)).setMovementMethod(LinkMovementMethod.getInstance());
      } else {
         view.findViewById(R.id.tv_dialog_message_content).setVisibility(8);
      }

      if (builder.positiveText != null) {
         ((Button)view.findViewById(R.id.btn_dialog_positive)).setText(builder.positiveText);
         // A button gets a click handler only when a listener is set. Without one it still shows,
         // but a click does nothing.
         if (builder.positiveListener != null) {
            ((Button)view.findViewById(R.id.btn_dialog_positive)).setOnClickListener(new PositiveClickListener(builder, dialog));
         }

         view.findViewById(R.id.btn_dialog_positive).setVisibility(0);
      } else {
         view.findViewById(R.id.btn_dialog_positive).setVisibility(8);
      }

      if (builder.negativeText != null) {
         ((Button)view.findViewById(R.id.btn_dialog_negative)).setText(builder.negativeText);
         if (builder.negativeListener != null) {
            ((Button)view.findViewById(R.id.btn_dialog_negative)).setOnClickListener(new NegativeClickListener(builder, dialog));
         }

         view.findViewById(R.id.btn_dialog_negative).setVisibility(0);
      } else {
         view.findViewById(R.id.btn_dialog_negative).setVisibility(8);
      }

      // The icon is hidden on every run of this task.
      view.findViewById(R.id.dialog_icon).setVisibility(8);
      // The builder's cancelable value is copied unchanged, since this task never sets it. The
      // back-key listener is handed to the dialog.
      dialog.cancelable = builder.cancelable;
      if (builder.keyListener != null) {
         dialog.keyListener = builder.keyListener;
      }

      dialog.setContentView(view);
      dialog.show();
      Resources resources = Start.activity.getResources();
      // Both sides are 300 dp converted to pixels (unit 1 is COMPLEX_UNIT_DIP), so a density of
      // 2.0 gives 600 px each. The size is set after show().
      float width = TypedValue.applyDimension(1, 300.0F, resources.getDisplayMetrics());
      float height = TypedValue.applyDimension(1, 300.0F, resources.getDisplayMetrics());
      dialog.getWindow().setLayout((int)width, (int)height);
      // Flag 1024 is FLAG_FULLSCREEN, which hides the status bar behind the dialog; the message
      // text is then set to 12 sp.
      dialog.getWindow().setFlags(1024, 1024);
      ((TextView)dialog.findViewById(R.id.tv_dialog_message_content)).setTextSize(12.0F);
   }
}
