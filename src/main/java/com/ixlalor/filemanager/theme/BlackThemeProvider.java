/*
 * Supplies the black style set, with BlackAppTheme as the app-wide fallback and a map from 28
 * activity classes to black style variants, which BaseThemeProvider.applyTheme reads. ThemeManager
 * selects this provider when the system theme property reads 1 on Android Q and below, and above Q
 * whenever the configuration's night bit is set. For example, HomePageActivity receives
 * BlackHomeTablayoutTheme, while an activity with no entry receives BlackAppTheme.
 */
package com.ixlalor.filemanager.theme;

import android.app.Activity;

import com.ixlalor.filemanager.HomePageActivity;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.classification.ClassificationActivity;
import com.ixlalor.filemanager.compression.CompressionActivity;
import com.ixlalor.filemanager.filedash.client.ReceiveFileActivity;
import com.ixlalor.filemanager.filedash.select.SelectFileActivity;
import com.ixlalor.filemanager.filedash.server.ConfirmDialogActivity;
import com.ixlalor.filemanager.filedash.server.SendFileActivity;
import com.ixlalor.filemanager.operation.CopyOrCropActivity;
import com.ixlalor.filemanager.pick.PickfileActivity;
import com.ixlalor.filemanager.picturedetail.PictureGoupDeitalActivity;
import com.ixlalor.filemanager.safebox.ManageSpaceActivity;
import com.ixlalor.filemanager.safebox.MoveToSafeFolderActivity;
import com.ixlalor.filemanager.safebox.SafeBoxActivity;
import com.ixlalor.filemanager.safebox.SafeBoxSearchActivity;
import com.ixlalor.filemanager.safebox.SafePasswordActivity;
import com.ixlalor.filemanager.safebox.SecuritySettingsPreferenceActivity;
import com.ixlalor.filemanager.safebox.SetPasswordActivity;
import com.ixlalor.filemanager.search.SearchActivity;
import com.ixlalor.filemanager.setting.FilemanagerPreferenceActivity;
import com.ixlalor.filemanager.setting.OPAboutActivity;
import com.ixlalor.filemanager.setting.PrivacyPolicyActivity;
import com.ixlalor.filemanager.storagedetail.StorageDetailActivity;
import com.ixlalor.smart.ui.activity.CardDetailActivity;
import com.ixlalor.smart.ui.activity.CleanProgressActivity;
import com.ixlalor.smart.ui.activity.PrivacyStatementActivity;
import com.ixlalor.smart.ui.activity.ScreenshotActivity;
import com.ixlalor.smart.ui.activity.SelectCleanPackageActivity;
import com.ixlalor.smart.ui.activity.SimilarPhotosActivity;

import java.util.Map;

/**
 * Black theme provider.
 */
public class BlackThemeProvider extends BaseThemeProvider {
    /**
     * Returned to ThemeManager.getThemeRes and used by applyTheme for any activity class without
     * an entry.
     */
    @Override
    public int getThemeRes() {
        return R.style.BlackAppTheme;
    }

    /**
     * Invoked from the BaseThemeProvider constructor, and every ThemeManager.applyTheme call
     * constructs a new provider, so this map is rebuilt on each apply. Keys must be exact runtime
     * classes, because lookup uses activity.getClass().
     */
    @Override
    protected void initThemes(Map<Class<? extends Activity>, Integer> themes) {
        // The base implementation adds nothing, and any put below for the same class would replace
        // an earlier entry.
        super.initThemes(themes);
        // The home screen has a tab-layout style of its own, separate from the shared
        // BlackTablayoutTheme_NoActionBar.
        themes.put(HomePageActivity.class, R.style.BlackHomeTablayoutTheme);
        // ClassificationActivity, SelectFileActivity, CopyOrCropActivity and
        // MoveToSafeFolderActivity all share this tab-layout style.
        themes.put(ClassificationActivity.class, R.style.BlackTablayoutTheme_NoActionBar);
        // BlackAppTheme_NoActionBar is the most frequent value in this map, used by 15 of the 28
        // entries.
        themes.put(CompressionActivity.class, R.style.BlackAppTheme_NoActionBar);
        themes.put(PictureGoupDeitalActivity.class, R.style.BlackAppTheme_NoActionBar);
        themes.put(FilemanagerPreferenceActivity.class, R.style.BlackAppTheme_NoActionBar);
        themes.put(PrivacyPolicyActivity.class, R.style.BlackAppTheme_NoActionBar);
        themes.put(StorageDetailActivity.class, R.style.BlackStorageDetailTheme);
        // SafeBoxSearchActivity maps to this same search style further down.
        themes.put(SearchActivity.class, R.style.BlackSearchActivity_Theme);
        themes.put(PickfileActivity.class, R.style.BlackPickfileActivity_Theme);
        themes.put(SendFileActivity.class, R.style.BlackAppTheme_NoActionBar);
        themes.put(ConfirmDialogActivity.class, R.style.BlackConfirmDialogActivity_Theme);
        themes.put(ReceiveFileActivity.class, R.style.BlackAppTheme_NoActionBar);
        themes.put(SelectFileActivity.class, R.style.BlackTablayoutTheme_NoActionBar);
        themes.put(SetPasswordActivity.class, R.style.BlackAppTheme_NoActionBar);
        // SafePasswordActivity gets BlackSafeBoxActivity_Theme, the same style the white and
        // default providers assign to it.
        themes.put(SafePasswordActivity.class, R.style.BlackSafeBoxActivity_Theme);
        themes.put(SafeBoxActivity.class, R.style.BlackAppTheme_NoActionBar);
        themes.put(SecuritySettingsPreferenceActivity.class, R.style.BlackAppTheme_NoActionBar);
        themes.put(ManageSpaceActivity.class, R.style.BlackManageSpaceActivity_Theme);
        themes.put(CopyOrCropActivity.class, R.style.BlackTablayoutTheme_NoActionBar);
        themes.put(CardDetailActivity.class, R.style.BlackAppTheme_NoActionBar);
        themes.put(SelectCleanPackageActivity.class, R.style.BlackAppTheme_NoActionBar);
        // CleanProgressActivity, StorageDetailActivity and ManageSpaceActivity each have a
        // dedicated black style.
        themes.put(CleanProgressActivity.class, R.style.BlackCleanProgressTheme);
        themes.put(SimilarPhotosActivity.class, R.style.BlackAppTheme_NoActionBar);
        themes.put(ScreenshotActivity.class, R.style.BlackAppTheme_NoActionBar);
        themes.put(PrivacyStatementActivity.class, R.style.BlackAppTheme_NoActionBar);
        themes.put(SafeBoxSearchActivity.class, R.style.BlackSearchActivity_Theme);
        themes.put(MoveToSafeFolderActivity.class, R.style.BlackTablayoutTheme_NoActionBar);
        // These 28 classes match the white and default providers in the same order. An activity
        // added to only one provider falls back to the app-wide theme in the other two.
        themes.put(OPAboutActivity.class, R.style.BlackAppTheme_NoActionBar);
    }
}
