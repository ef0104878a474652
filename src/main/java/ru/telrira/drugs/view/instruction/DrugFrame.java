/*
 * Frame view that holds a drug reference and a push-manager listener registration, and defines the
 * callback interface through which the drug screens report user actions such as selection,
 * navigation, bookmarking and search.
 */
package ru.telrira.drugs.view.instruction;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import ru.telrira.drugs.App;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.DrugForm;
import ru.telrira.drugs.model.SearchItem;
import ru.telrira.drugs.support.DrugRepository;

public class DrugFrame extends FrameLayout {

    private Drug drug;

    private DrugRepository.DrugsListener subscription;

    protected DrugFrame() {
        super(null);
    }

    public DrugFrame(Context context) {
        super(context);
    }

    /**
     * Hands the stored subscription to the app-wide pushManager's removeListener, reaching the
     * manager through App.instance.get() at call time.
     */
    public void unsubscribe() {
        App.instance.get().pushManager.removeListener(subscription);
    }

    public Drug getDrug() {
        return drug;
    }

    /**
     * Callbacks the views in this package call when the user acts: DrugPageView reports bookmark
     * taps through onBookmarkToggled, and GroupedDrugList reports row taps through onDrugSelected
     * and its paid-terms dialog button through onQueryChanged.
     */
    public interface DrugActionListener {
        void onDismiss();

        void onDrugSelected(Drug drug);

        void onFormSelected(DrugForm drug, String form);

        void onSearchItemSelected(SearchItem searchItemSelected);

        void onRecordSaved(String th, String dist, String cl);

        void onTabSelected(String tab);

        void onPairSelected(String th, String dist);

        void onTripleSelected(String th, String dist, String cl);

        void onHome();

        void onSectionSelected(int section, String title);

        void onSectionItemSelected(int section, String title, String item);

        void onBack();

        void onRefresh();

        void onLinkOpened(String link);

        void onBookmarkToggled(Drug drug);

        void onSearchRequested(String query);

        void onQueryChanged(String query);

        void onViewClicked(View v);

        void onScrollTop();
    }

}
