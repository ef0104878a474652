package ru.telrira.drugs.model;

/** A page of the onboarding and "what's new" lists. */
public class OnboardingItem {
    public int resId;
    public String title;
    public String subtitle;

    public OnboardingItem(int resId, String title, String subtitle) {
        this.resId = resId;
        this.title = title;
        this.subtitle = subtitle;
    }
}
