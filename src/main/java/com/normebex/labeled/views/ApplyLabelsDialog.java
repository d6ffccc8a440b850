/*
 * Lets the user add labels to, or remove labels from, a set of selected audio items. newInstance
 * packs the mode and the audio ids into the fragment arguments, onCreate reads them back, and
 * onCreateDialog turns buildView's row of label chips into a material dialog, or shows a toast and
 * dismisses when there is nothing to remove. Clicking a chip tells the LabelStore to add or remove
 * the selected audios and drops that chip; the + chip and long clicks open an edit dialog that
 * creates, updates or deletes labels. A LabelObserver registered with the store keeps the chips in
 * step with those changes and is unregistered in onDestroyView.
 */
package com.normebex.labeled.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normebex.labeled.R;
import com.normebex.labeled.core.LabelStore;
import com.normebex.labeled.core.LabeledContext;
import com.normebex.labeled.database.LabelDatabase;
import com.normebex.labeled.model.Label;
import com.normebex.labeled.util.ColorUtils;
import com.normebex.labeled.util.IntArrayUtils;
import com.normebex.labeled.util.ToastHelper;
import com.pavelsikun.vintagechroma.ChromaDialog;
import com.pavelsikun.vintagechroma.IndicatorMode;
import com.pavelsikun.vintagechroma.OnColorSelectedListener;
import com.pavelsikun.vintagechroma.colormode.ColorMode;
import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApplyLabelsDialog extends DialogFragment {
  private FlowLayout flowLayout;
  /**
   * True shows labels that can still be applied; false shows every label carried by at least one
   * selected audio.
   */
  private boolean adding;
  /**
   * Non-null only while registered with the LabelStore; onCreateDialog sets it and onDestroyView
   * removes and clears it.
   */
  private LabelObserver labelListener;
  private ArrayList<Integer> selectedAudioIds;
  /**
   * WRAP_CONTENT for both width and height, so each label keeps its natural size inside the flow.
   */
  private FlowLayout.LayoutParams childParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
  //helper for showing toasts
  private ToastHelper toastHelper;

  /**
   * Returns the dialog content, or null in remove mode when no selected audio has any label; it
   * also sets the flowLayout field that the click listeners and the observer later use.
   */
  private View buildView() {
    //viewhierarchy
    View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_apply_labels, null, false);
    flowLayout = (FlowLayout) v.findViewById(R.id.flow);
    LabeledContext context = (LabeledContext) getContext().getApplicationContext();
    LabelStore labelStore = context.getLabelStore();
    LabelDatabase db = context.getDatabase();
    //First decide which labels we are showing depending on whether we are adding labels
    //to audios or removing them.
    Set<Integer> idSet = new HashSet<>();
    // Example: the store has labels {1,2,3}, audio A has {1,2} and audio B has {1}; the retained
    // set ends as {1}, so chips 2 and 3 are shown, since each is missing from at least one audio.
    // With no selected audios nothing is narrowed, every id is retained and only the + chip
    // appears.
    if (adding) {
      int[] ids = labelStore.getLabelIds();
      for (int id : ids) idSet.add(id);
      //create 2 sets, one of which is retained
      Set<Integer> valuesToRetain = new HashSet<>(idSet);
      for (int id : selectedAudioIds) {
        //get all label ids of this audio
        List<Integer> labelIds = new ArrayList<>();
        for (int labelId : db.getLabelIdsForAudio(id)) labelIds.add(labelId);
        //retain only those labels that are applied to all Songs in our collection.
        valuesToRetain.retainAll(labelIds);
      }
      //now get all labels that are not part of our retained set
      idSet.removeAll(valuesToRetain);
    } else {
      //Collect all label ids applied to the selected audios.
      for (int id : selectedAudioIds) {
        // The union is built in a set, so a label shared by several audios yields one chip.
        int[] labelIds = db.getLabelIdsForAudio(id);
        for (int i : labelIds) idSet.add(i);
      }
    }
    //unpack the set
    int[] ids = new int[idSet.size()];
    int index = 0;
    for (int i : idSet) ids[index++] = i;
    //add label views to flow layout
    ArrayList<Label> labelList = new ArrayList<>(Arrays.asList(labelStore.getLabelsByIds(ids)));
    for (Label l : labelList) {
      // Unlabelable labels are skipped here even when their id is in the set.
      if (l.isUnlabelable()) continue;
      View labelFrame = createLabelView(getContext(), adding, flowLayout, l);
      flowLayout.addView(labelFrame, childParams);
    }
    //Add the + label for creating new labels
    if (adding) {
      Label addLabel = new Label();
      //-1 is not a real label id, it marks the + label
      addLabel.setId(-1);
      addLabel.setUnlabelable(true);
      addLabel.setReadonly(true);
      addLabel.setColor(ContextCompat.getColor(getContext(), R.color.grey_400));
      addLabel.setName("+");
      View addView = createLabelView(getContext(), true, flowLayout, addLabel);
      // The + chip is appended last; onLabelAdded relies on this by inserting new chips at
      // childCount - 1.
      flowLayout.addView(addView, flowLayout.getChildCount(), childParams);
    }
    //there is nothing to remove if none of the selected audios has a label
    if (idSet.size() <= 0 && !adding) return null;
    else return v;
  }

  /**
   * The + chip (id -1) opens a new-label editor on click and has no long click because it is
   * readonly; other non-readonly labels apply or remove on click and edit on long click; other
   * readonly labels get no listeners.
   */
  private View createLabelView(Context context, boolean add, FlowLayout flowLayout, Label label) {
    //viewhierarchy
    View v = LayoutInflater.from(context).inflate(R.layout.frame_label, flowLayout, false);
    //find the label to populate
    FrameLayout labelFrame = (FrameLayout) v.findViewById(R.id.label_frame);
    ColoredLabelView labelView = (ColoredLabelView) labelFrame.findViewById(R.id.label);
    labelView.setLabelId(label.getId());
    labelView.setColor(label.getColor());
    labelView.setTitle(label.getName());
    labelView.setReadonly(label.isReadonly());
    //makes label "clickable"
    if (!label.isReadonly() || label.getId() == -1) {
      //if label is not readonly or is the + symbol
      labelFrame.setOnClickListener(label.getId() == -1
          ? new LabelEditListener(true)
          : new LabelApplyListener(add, flowLayout));
      //make label longclickable if it isn't readonly
      labelFrame.setOnLongClickListener(label.isReadonly()
          ? null
          : new LabelEditListener(false));
    }

    return v;
  }

  /**
   * The keys "add" and "selected_audio" must match the ones onCreate reads.
   */
  public static ApplyLabelsDialog newInstance(boolean add, ArrayList<Integer> selectedSongIds) {
    ApplyLabelsDialog dialog = new ApplyLabelsDialog();
    Bundle args = new Bundle();
    args.putBoolean("add", add);
    args.putIntegerArrayList("selected_audio", selectedSongIds);
    dialog.setArguments(args);
    return dialog;
  }

  /**
   * Unregisters the observer so the LabelStore no longer holds on to this fragment or updates its
   * views once the dialog is gone, however it closed.
   */
  @Override
  public void onDestroyView() {
    // The observer was added to the application-wide store, so it must be removed here to stop
    // callbacks reaching this fragment's views after they are gone.
    super.onDestroyView();
    //clean up any listeners on the application
    if (labelListener != null) {
      LabeledContext context = (LabeledContext) getContext().getApplicationContext();
      context.getLabelStore().removeListener(labelListener);
      labelListener = null;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs before onCreateDialog, so adding and selectedAudioIds are already set when buildView
    // reads them.
    Bundle args = getArguments();
    if (args != null) {
      adding = args.getBoolean("add");
      selectedAudioIds = args.getIntegerArrayList("selected_audio");
    }
    toastHelper = new ToastHelper();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    View view = buildView();
    //try to build material dialog
    Dialog dialog;
    // A null view only comes from remove mode with nothing to remove.
    if (view != null) {
      MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
      builder.titleColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
      builder.positiveText(getString(R.string.dialog_button_ok));
      builder.title(getString(adding
          ? R.string.action_context_add_labels
          : R.string.action_context_remove_labels));
      builder.customView(view, true);
      //listen for label changes
      if (labelListener == null) {
        LabeledContext context = (LabeledContext) getContext().getApplicationContext();
        labelListener = new LabelObserver(context);
        //add the listener to the application
        context.getLabelStore().addListener(labelListener);
      }
      dialog = builder.build();
    } else {
      toastHelper.show(getContext(), getString(adding
          ? R.string.toast_no_labels_to_apply
          : R.string.toast_no_labels_to_remove));
      // Dismissal is requested, yet a plain dialog is still returned so the method has a result.
      dismiss();
      dialog = super.onCreateDialog(savedInstanceState);
    }

    return dialog;
  }

  /**
   * isNew is true for the + chip, which creates a label, and false for an existing label, which
   * may be renamed, recolored or deleted. color holds the color currently picked, which the OK
   * callback saves.
   */
  private final class LabelEditListener implements View.OnClickListener, View.OnLongClickListener {
    private int color;
    private boolean isNew;

    LabelEditListener(boolean isNew) {
      this.isNew = isNew;
    }

    private void showEditDialog(View frameLayout) {
      final ColoredLabelView labelView = (ColoredLabelView) frameLayout.findViewById(R.id.label);
      //viewhierarchy for the dialog
      View v = LayoutInflater.from(frameLayout.getContext()).inflate(R.layout.dialog_edit_label, null);
      final CircleView circle = (CircleView) v.findViewById(R.id.circle);
      final EditText titleEdit = (EditText) v.findViewById(R.id.title);
      // New labels start with a random color, existing ones with the chip's current color.
      color = isNew ? ColorUtils.randomColor() : labelView.getColor();
      // The + chip's "+" title is not copied into the field, so a new label starts blank.
      titleEdit.setText(labelView.getLabelId() == -1 ? "" : labelView.getTitle());
      circle.setColor(color);
      circle.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The picker opens on the circle's current color, and a selection updates both the
          // circle and the color field read on save.
          new ChromaDialog.Builder()
              .colorMode(ColorMode.HSV)
              .indicatorMode(IndicatorMode.DECIMAL)
              .initialColor(circle.getColor())
              .onColorSelected(new OnColorSelectedListener() {
                @Override
                public void onColorSelected(int selectedColor) {
                  circle.setColor(selectedColor);
                  LabelEditListener.this.color = selectedColor;
                }
              }).create()
              .show(getActivity().getSupportFragmentManager(), "ChromaDialog");
        }
      });
      //start building dialog
      MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
      builder.customView(v, false);
      // Auto dismiss is off so a failed validation leaves the dialog open with the error shown;
      // each callback dismisses on its own.
      builder.autoDismiss(false);
      builder.positiveText(getString(R.string.dialog_button_ok));
      //existing labels can be deleted
      if (!isNew)
        builder.negativeText(getString(R.string.dialog_button_delete));
      //delete label
      builder.onNegative(new MaterialDialog.SingleButtonCallback() {
        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {
          dialog.dismiss();
          // The delete button is only added for existing labels, and this check guards the
          // callback as well.
          if (!isNew) {
            LabeledContext context = (LabeledContext) dialog.getContext().getApplicationContext();
            context.getLabelStore().removeLabel(labelView.getLabelId());
          }
        }
      });
      //save label
      builder.onPositive(new MaterialDialog.SingleButtonCallback() {
        @Override
        public void onClick(final MaterialDialog dialog, DialogAction which) {
          final LabeledContext context = (LabeledContext) dialog.getContext().getApplicationContext();
          // Upper bound on the trimmed title's length, read from resources.
          final int MAX_TITLE_LENGTH = context.getResources().getInteger(R.integer.label_title_length);
          //validation
          Label label = new Label();
          label.setId(labelView.getLabelId());
          label.setUnlabelable(false);
          String title = titleEdit.getText().toString().trim();
          // Checks run in order and the first failing rule sets an error without saving; for
          // example "rock song" fails the whitespace rule because only the ends were trimmed.
          if (title.isEmpty()) {
            titleEdit.setError(getString(R.string.label_validation_error_empty));
          } else if (title.contains(" ")) {
            titleEdit.setError(getString(R.string.label_validation_error_whitespace));
          } else if (title.contains(",")
              || title.contains("!")
              || title.contains("\"")
              || title.contains("'")) {
            titleEdit.setError(getString(R.string.label_validation_error_invalid));
          } else if (title.trim().length() > MAX_TITLE_LENGTH) {
            titleEdit.setError(getString(R.string.label_validation_error_too_long));
          }
          //the title must be unique unless it is the label's current title
          else if (!title.equalsIgnoreCase(labelView.getTitle())
              && context.getDatabase().getLabelIdByTitle(title) != -1) {
            titleEdit.setError(getString(R.string.label_validation_error_unique));
          } else if (title.equalsIgnoreCase(getString(R.string.label_title_awaiting))
              || title.equalsIgnoreCase(getString(R.string.label_title_untagged))
              || title.equalsIgnoreCase(getString(R.string.label_title_overflow))) {
            titleEdit.setError(getString(R.string.label_validation_error_reserved));
          } else {
            label.setName(titleEdit.getText().toString().trim());
            label.setColor(color);
            LabelStore store = context.getLabelStore();
            // The store receives the change; chips in this dialog are updated through the
            // registered LabelObserver callbacks.
            if (isNew) store.addLabel(label);
            else store.updateLabel(label);
            dialog.dismiss();
          }
        }
      });

      builder.show();
    }

    @Override
    public void onClick(View view) {
      showEditDialog(view);
    }

    @Override
    public boolean onLongClick(View view) {
      showEditDialog(view);
      // Long clicks are only wired with isNew false, so this returns true and consumes the event.
      return !isNew;
    }
  }

  /**
   * Applies or removes one label for all selected audios at once; isAdd mirrors the dialog's mode.
   */
  private class LabelApplyListener implements View.OnClickListener {
    private boolean isAdd;
    private FlowLayout flowLayout;

    LabelApplyListener(boolean adding, FlowLayout fl) {
      flowLayout = fl;
      isAdd = adding;
    }

    @Override
    public void onClick(View view) {
      ColoredLabelView labelView = (ColoredLabelView) view.findViewById(R.id.label);
      LabeledContext context = (LabeledContext) view.getContext().getApplicationContext();
      // The id is read from the chip that was clicked, and the selected ids are converted to an
      // int array on each click.
      int labelId = labelView.getLabelId();
      if (isAdd) {
        context
            .getLabelStore()
            .addSongs(labelId, IntArrayUtils.toArray(selectedAudioIds));
      } else {
        context
            .getLabelStore()
            .removeSongs(labelId, IntArrayUtils.toArray(selectedAudioIds));
      }
      //show a toast to indicate success
      toastHelper.show(getContext(), getString(isAdd
          ? R.string.dialog_text_label_applied
          : R.string.dialog_text_label_removed));
      //remove the previously clicked item
      flowLayout.removeView(view);
      if (flowLayout.getChildCount() == 0 && getDialog() != null) {
        getDialog().dismiss();
      }
    }
  }

  /**
   * Mirrors store changes into flowLayout; it is only created after buildView has set that field.
   */
  private class LabelObserver implements LabelStore.LabelStoreListener {
    private LabeledContext context;

    public LabelObserver(LabeledContext context) {
      this.context = context;
    }

    @Override
    public void onLabelsLoaded() {
    }

    @Override
    public void onLabelAdded(Label label) {
      // Inserts before the last child, which in add mode is the + chip, so + stays at the end.
      View labelFrame = createLabelView(context, true,
          flowLayout, label);
      //Add label before +
      flowLayout.addView(labelFrame, flowLayout.getChildCount() - 1, childParams);
    }

    @Override
    public void onLabelUpdated(Label label) {
      // Linear scan over the chips; only the first chip whose id matches is updated.
      for (int i = 0; i < flowLayout.getChildCount(); i++) {
        ColoredLabelView labelView = (ColoredLabelView) flowLayout.getChildAt(i)
            .findViewById(R.id.label);
        if (labelView.getLabelId() == label.getId()) {
          labelView.setColor(label.getColor());
          labelView.setTitle(label.getName());
          break;
        }
      }
    }

    @Override
    public void onLabelRemoved(int labelId) {
      // The matching child is found first and removed after the loop, so the loop never walks a
      // list that is changing.
      View child = null;
      for (int i = 0; i < flowLayout.getChildCount(); i++) {
        ColoredLabelView labelView = (ColoredLabelView) flowLayout.getChildAt(i)
            .findViewById(R.id.label);
        if (labelView.getLabelId() == labelId) {
          child = flowLayout.getChildAt(i);
          break;
        }
      }
      if (child != null) flowLayout.removeView(child);
      // Closes the dialog when removing a label leaves no chips at all.
      if (flowLayout.getChildCount() == 0 && getDialog() != null) dismiss();
    }

    /**
     * Song changes need no view update here, since clicked chips are already removed by
     * LabelApplyListener.
     */
    @Override
    public void onSongsChanged(boolean added, int labelId, int[] songIds) {
    }
  }
}
