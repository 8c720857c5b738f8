package com.zendelix.showcase.framework;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.List;

/**
 * The base of the app's fragments: fills the {@link FragmentBinding} fields on attach, offers Back
 * to the children first, shows dialogs as children and hands out the host's navigator.
 */
public class BaseFragment extends Fragment {

  /**
   * A field filled on attach with the nearest parent fragment that implements the field's type, else
   * the target fragment, else the activity (scope ANY), or only the activity (scope ACTIVITY). A required binding that
   * finds nothing throws IllegalStateException; an optional one stays null.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface FragmentBinding {

    boolean required() default false;

    BindingScope scope() default BindingScope.ANY;

    enum BindingScope { ANY, ACTIVITY }
  }

  /** Told by a child that wants to go back; the parent pops its child back stack. */
  public interface BackPressListener {

    void onBackRequested(BaseFragment fragment);
  }

  /** Opens and closes modules; implemented by the host activity. */
  public interface FragmentNavigator {

    /** Shows the module on top of the current one, animating the shared elements. */
    void navigateTo(Fragment module, @Nullable List<Pair<View, String>> sharedElements);

    /** Brings the open module with this tag to the front; false when none is open. */
    default boolean navigateToTag(String tag) {
      return navigateToTag(tag, null);
    }

    /** As {@link #navigateToTag(String)}, handing the data's extras to the module as "intent_data". */
    boolean navigateToTag(String tag, @Nullable Intent data);

    /** Opens the menu module with this key (bottom bar, drawer), creating it when needed. */
    void openModule(String key);

    boolean isModuleOpen(String tag);

    @Nullable
    Fragment getCurrentModule();

    void clearBackStack();

    /** Closes the topmost module. */
    void closeFragment();
  }

  @FragmentBinding
  private FragmentNavigator fragmentNavigator;

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    bindFields(this);
  }

  /** Fills every {@link FragmentBinding} field of the fragment's class and its superclasses. */
  public static void bindFields(Fragment fragment) {
    for (Class<?> type = fragment.getClass(); type != null && type != Fragment.class; type = type.getSuperclass()) {
      for (Field field : type.getDeclaredFields()) {
        FragmentBinding binding = field.getAnnotation(FragmentBinding.class);
        if (binding == null) {
          continue;
        }
        Object target = findBinding(fragment, field.getType(), binding.scope());
        if (target == null && binding.required()) {
          throw new IllegalStateException(fragment.getClass().getName() + " needs a "
              + (binding.scope() == FragmentBinding.BindingScope.ACTIVITY ? "host activity" : "parent fragment or host activity")
              + " implementing " + field.getType().getName());
        }
        try {
          field.setAccessible(true);
          field.set(fragment, target);
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
    }
  }

  @Nullable
  private static Object findBinding(Fragment fragment, Class<?> type, FragmentBinding.BindingScope scope) {
    if (scope == FragmentBinding.BindingScope.ANY) {
      for (Fragment parent = fragment.getParentFragment(); parent != null; parent = parent.getParentFragment()) {
        if (type.isInstance(parent)) {
          return parent;
        }
      }
      // a module opened for a result (a picker) reports to its target
      Fragment target = fragment.getTargetFragment();
      if (type.isInstance(target)) {
        return target;
      }
    }
    Object activity = fragment.getActivity();
    return type.isInstance(activity) ? activity : null;
  }

  /**
   * Offers Back to the visible child fragments, topmost first, then pops the child back stack.
   * Returns whether Back was handled; the host then goes back itself when it was not.
   */
  public boolean onBackPressed() {
    return dispatchBackPressed(getChildFragmentManager());
  }

  private static boolean dispatchBackPressed(FragmentManager fragmentManager) {
    List<Fragment> children = fragmentManager.getFragments();
    for (int i = children.size() - 1; i >= 0; i--) {
      Fragment child = children.get(i);
      if (child instanceof BaseFragment && child.isVisible() && ((BaseFragment) child).onBackPressed()) {
        return true;
      }
    }
    if (fragmentManager.getBackStackEntryCount() > 0) {
      fragmentManager.popBackStack();
      return true;
    }
    return false;
  }

  public FragmentNavigator getFragmentNavigator() {
    return fragmentNavigator;
  }

  /** Shows the dialog as a child of this fragment; skipped once the state is saved. */
  public void showDialog(DialogFragment dialog, @Nullable String tag) {
    if (!isStateSaved() && isAdded()) {
      dialog.show(getChildFragmentManager(), tag);
    }
  }

  public void removeDialog(String tag) {
    Fragment dialog = getChildFragmentManager().findFragmentByTag(tag);
    if (dialog instanceof DialogFragment) {
      ((DialogFragment) dialog).dismissAllowingStateLoss();
    }
  }

  /** The view's lifecycle owner while the view exists, else the fragment itself. */
  public LifecycleOwner getSafeViewLifecycleOwner() {
    return getView() != null ? getViewLifecycleOwner() : this;
  }

  public void hideKeyboard() {
    View view = getView();
    if (view != null) {
      InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }
}
