/*
 * Holds the full, immutable profile of a user object on top of the fields it inherits from
 * UserSnippet: images, texts, personal details, contact, memberships, permissions and consent
 * attributes. Instances come only from the nested Builder. Either a caller sets its fields by
 * hand, or Jackson calls its @JsonProperty setters and then build(). The private constructor then
 * copies the builder state and applies defaults. newBuilder() goes the other way, seeding a
 * builder from an existing user so a changed copy can be built, and asSnippet() reduces the user
 * to its snippet form. The coordinates and isWinter members required by OoiDetailed are fixed at
 * null and false here.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.AccountSettings;
import com.zendelix.sdk.objects.ooi.ConsentAttribute;
import com.zendelix.sdk.objects.ooi.ConsentSetting;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Gender;
import com.zendelix.sdk.objects.ooi.LogonOrganization;
import com.zendelix.sdk.objects.ooi.Membership;
import com.zendelix.sdk.objects.ooi.OutdoorQualification;
import com.zendelix.sdk.objects.ooi.Permissions;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.UserClientEdit;
import com.zendelix.sdk.objects.ooi.WebProfile;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;

import java.util.ArrayList;
import java.util.List;

import static com.zendelix.sdk.utils.CollectionUtils.safeCopy;

@JsonDeserialize(builder = User.Builder.class)
public class User
    extends UserSnippet
    implements OoiDetailed
{

    /**
     * The list fields are set through safeCopy in the constructor, and the getters hand out the
     * stored reference.
     */
    private final List<Image> mImages;

    private final Texts mTexts;

    private final Membership mMembership;

    private final List<RelatedRegion> mRegions;

    private final List<Category> mFavoredSports;

    private final List<OutdoorQualification> mOutdoorQualifications;

    /**
     * Never null after construction, because a missing gender becomes Gender.UNSPECIFIED.
     */
    private final Gender mGender;

    private final String mFirstName;

    private final String mLastName;

    private final String mBirthday;

    private final String mLanguage;

    private final Contact mContact;

    private final WebProfile mWebProfile;

    /**
     * Left out of serialized JSON when null, because of the JsonInclude rule on its getter.
     */
    private final UserClientEdit mClientEdit;

    private final List<LogonOrganization> mLogonOrgs;

    private final Permissions mPermissions;

    private final List<ConsentAttribute> mConsentAttributes;

    private final AccountSettings mAccountSettings;

    @Override
    public List<Image> getImages()
    {
        return mImages;
    }

    @Override
    public Texts getTexts()
    {
        return mTexts;
    }

    public Membership getMembership()
    {
        return mMembership;
    }

    public List<RelatedRegion> getRegions()
    {
        return mRegions;
    }

    public List<Category> getFavoredSports()
    {
        return mFavoredSports;
    }

    public List<OutdoorQualification> getOutdoorQualifications()
    {
        return mOutdoorQualifications;
    }

    public Gender getGender()
    {
        return mGender;
    }

    public String getFirstName()
    {
        return mFirstName;
    }

    public String getLastName()
    {
        return mLastName;
    }

    public String getBirthday()
    {
        return mBirthday;
    }

    public String getLanguage()
    {
        return mLanguage;
    }

    public Contact getContact()
    {
        return mContact;
    }

    public WebProfile getWebProfile()
    {
        return mWebProfile;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public UserClientEdit getClientEdit()
    {
        return mClientEdit;
    }

    public List<LogonOrganization> getLogonOrgs()
    {
        return mLogonOrgs;
    }

    public Permissions getPermissions()
    {
        return mPermissions;
    }

    public List<ConsentAttribute> getConsentAttributes()
    {
        return mConsentAttributes;
    }

    public AccountSettings getAccountSettings()
    {
        return mAccountSettings;
    }

    /**
     * Double dispatch for visitors: this is typed as User here, so the call resolves to the
     * action's User overload and callers can branch on the concrete type without instanceof.
     */
    @Override
    public void apply(OoiDetailedAction action)
    {
        action.handle(this);
    }

    /**
     * Builds a snippet by handing this user to UserSnippet.Builder, so the result is typed as the
     * lighter UserSnippet.
     */
    @Override
    public UserSnippet asSnippet()
    {
        return new UserSnippet.Builder(this)
                .build();
    }

    private User(Builder builder)
    {
        // The parent constructor runs first and fills the inherited snippet fields from the same
        // builder.
        super(builder);

        // Lists go through safeCopy, while single objects such as Texts, Contact or Permissions
        // are stored by reference, so those objects are shared between the builder and every User
        // it builds.
        mImages = safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mMembership = builder.mMembership;
        mRegions = safeCopy(builder.mRegions);
        mFavoredSports = safeCopy(builder.mFavoredSports);
        mOutdoorQualifications = safeCopy(builder.mOutdoorQualifications);
        // The default is applied here rather than in the builder, so a builder with gender(null)
        // or no gender set still yields UNSPECIFIED. For example, JSON without a gender key reads
        // back as UNSPECIFIED.
        mGender = builder.mGender != null ? builder.mGender : Gender.UNSPECIFIED;
        mFirstName = builder.mFirstName;
        mLastName = builder.mLastName;
        mBirthday = builder.mBirthday;
        mLanguage = builder.mLanguage;
        mContact = builder.mContact;
        mWebProfile = builder.mWebProfile;
        mClientEdit = builder.mClientEdit;
        mLogonOrgs = safeCopy(builder.mLogonOrgs);
        mPermissions = builder.mPermissions;
        mConsentAttributes = safeCopy(builder.mConsentAttributes);
        mAccountSettings = builder.mAccountSettings;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    @Override
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    /**
     * Users carry no coordinates, so this always returns null, and the builder's coordinates
     * setter discards its input.
     */
    @Override
    public List<CoordinatesItem> getCoordinates()
    {
        return null;
    }

    /**
     * Serialized under the key isWinter and always false for users. On input the same key reaches
     * the builder's isWinter setter, which ignores it.
     */
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter()
    {
        return false;
    }

    public static final class Builder
        extends UserSnippet.UserBaseBuilder<Builder, User>
        implements OoiDetailedBuilder<Builder, User>
    {

        private List<Image> mImages;

        private Texts mTexts;

        private Membership mMembership;

        private List<RelatedRegion> mRegions;

        private List<Category> mFavoredSports;

        private List<OutdoorQualification> mOutdoorQualifications;

        private Gender mGender;

        private String mFirstName;

        private String mLastName;

        private String mBirthday;

        private String mLanguage;

        private Contact mContact;

        private WebProfile mWebProfile;

        private UserClientEdit mClientEdit;

        private List<LogonOrganization> mLogonOrgs;

        private Permissions mPermissions;

        private List<ConsentAttribute> mConsentAttributes;

        private AccountSettings mAccountSettings;

        /**
         * A fresh builder marks the object type as USER and starts with an empty, mutable image
         * list, so addImage and removeImage have a list to act on before images() is ever called.
         */
        public Builder()
        {
            type(OoiType.USER);
            mImages = new ArrayList<>();
        }

        /**
         * Seeds the builder from an existing user: super(user) takes the snippet state, lists go
         * through safeCopy, and everything else is shared by reference. Gender is taken as stored,
         * so a user built without one carries UNSPECIFIED into the new builder.
         */
        public Builder(User user)
        {
            super(user);

            mImages = safeCopy(user.mImages);
            mTexts = user.mTexts;
            mMembership = user.mMembership;
            mRegions = safeCopy(user.mRegions);
            mFavoredSports = safeCopy(user.mFavoredSports);
            mOutdoorQualifications = safeCopy(user.mOutdoorQualifications);
            mGender = user.mGender;
            mFirstName = user.mFirstName;
            mLastName = user.mLastName;
            mBirthday = user.mBirthday;
            mLanguage = user.mLanguage;
            mContact = user.mContact;
            mWebProfile = user.mWebProfile;
            mClientEdit = user.mClientEdit;
            mLogonOrgs = safeCopy(user.mLogonOrgs);
            mPermissions = user.mPermissions;
            mConsentAttributes = safeCopy(user.mConsentAttributes);
            mAccountSettings = user.mAccountSettings;
        }

        /**
         * Each setter stores the given reference as is and returns this for chaining; the
         * constructor later runs list values through safeCopy. The JsonProperty name is the JSON
         * key Jackson routes to this setter.
         */
        @JsonProperty("membership")
        public Builder membership(Membership membership)
        {
            mMembership = membership;
            return this;
        }

        @JsonProperty("regions")
        public Builder regions(List<RelatedRegion> regions)
        {
            mRegions = regions;
            return this;
        }

        @JsonProperty("favoredSports")
        public Builder favoredSports(List<Category> favoredSports)
        {
            mFavoredSports = favoredSports;
            return this;
        }

        @JsonProperty("outdoorQualifications")
        public Builder outdoorQualifications(List<OutdoorQualification> outdoorQualifications)
        {
            mOutdoorQualifications = outdoorQualifications;
            return this;
        }

        /**
         * Null is accepted here, and build() turns it into UNSPECIFIED.
         */
        @JsonProperty("gender")
        public Builder gender(Gender gender)
        {
            mGender = gender;
            return this;
        }

        @JsonProperty("firstName")
        public Builder firstName(String firstName)
        {
            mFirstName = firstName;
            return this;
        }

        @JsonProperty("lastName")
        public Builder lastName(String lastName)
        {
            mLastName = lastName;
            return this;
        }

        @JsonProperty("birthday")
        public Builder birthday(String birthday)
        {
            mBirthday = birthday;
            return this;
        }

        @JsonProperty("language")
        public Builder language(String language)
        {
            mLanguage = language;
            return this;
        }

        @JsonProperty("contact")
        public Builder contact(Contact contact)
        {
            mContact = contact;
            return this;
        }

        @JsonProperty("webProfile")
        public Builder webProfile(WebProfile webProfile)
        {
            mWebProfile = webProfile;
            return this;
        }

        @JsonProperty("clientEdit")
        public Builder clientEdit(UserClientEdit clientEdit)
        {
            mClientEdit = clientEdit;
            return this;
        }

        @JsonProperty("logonOrgs")
        public Builder logonOrgs(List<LogonOrganization> logonOrgs)
        {
            mLogonOrgs = logonOrgs;
            return this;
        }

        @JsonProperty("permissions")
        public Builder permissions(Permissions permissions)
        {
            mPermissions = permissions;
            return this;
        }

        @JsonProperty("consentAttributes")
        public Builder consentAttributes(List<ConsentAttribute> consentAttributes)
        {
            mConsentAttributes = consentAttributes;
            return this;
        }

        @JsonProperty("accountSettings")
        public Builder accountSettings(AccountSettings accountSettings)
        {
            mAccountSettings = accountSettings;
            return this;
        }

        /**
         * Replaces the working image list, so later addImage and removeImage calls act on the list
         * passed here, not on the empty list made by the constructor.
         */
        @Override
        @JsonProperty("images")
        public Builder images(List<Image> images)
        {
            mImages = images;
            return this;
        }

        @Override
        @JsonProperty("texts")
        public Builder texts(Texts texts)
        {
            mTexts = texts;
            return this;
        }

        /**
         * Coordinates do not apply to users: the argument is dropped with a message on standard
         * error, and JSON input that contains coordinates still deserializes.
         */
        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> coordinates)
        {
            System.err.println("This type does not support the coordinates property");
            return this;
        }

        /**
         * As with coordinates, the value is dropped with a message on standard error, and the
         * getter keeps returning false.
         */
        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean winter)
        {
            System.err.println("This type does not support the isWinter property");
            return this;
        }

        /**
         * Applies one consent setting to every consent attribute. Each attribute is rebuilt
         * through its own builder, list order is kept, and the new list replaces the stored one
         * without modifying it. If no attributes are set (null), nothing happens, and an empty
         * list becomes a new empty list. Example: two attributes in gives two rebuilt attributes
         * out. A later consentAttributes call replaces this result, so call this method after it.
         */
        public Builder updateConsentSetting(ConsentSetting consentSetting)
        {
            if (mConsentAttributes != null) {
                List<ConsentAttribute> updated = new ArrayList<>();

                for (ConsentAttribute ooi : mConsentAttributes) {
                    updated.add(
                        ooi.newBuilder()
                            .updateConsentSetting(consentSetting)
                            .build());
                }

                mConsentAttributes = updated;
            }

            return this;
        }

        /**
         * Shorthand that passes true as the first flag of the two-argument form.
         */
        @Override
        public Builder addImage(Image image)
        {
            return addImage(image, true);
        }

        /**
         * Delegates the change to OoiUtils on the builder's current image list, which is whichever
         * list images() last stored or the one the constructor created.
         */
        @Override
        public Builder addImage(Image image, boolean first)
        {
            OoiUtils.addImage(mImages, image, first);

            return this;
        }

        @Override
        public Builder removeImage(Image image)
        {
            OoiUtils.removeImage(mImages, image);

            return this;
        }

        /**
         * Each call makes a new User from the builder's current state, so one builder can build
         * several users.
         */
        @Override
        public User build()
        {
            return new User(this);
        }

        /**
         * Returned by the inherited fluent setters so that they yield this Builder type rather
         * than the base builder type.
         */
        @Override
        protected Builder self()
        {
            return this;
        }

    }

}
