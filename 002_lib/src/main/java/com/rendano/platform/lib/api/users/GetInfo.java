/*
 * Builds a users.getInfo request from a session key, a uids value and an optional fields value,
 * then turns the XML reply into UserInfo objects. The inner handler gets three kinds of callback:
 * tag for each opening element, cdata for an element's text, and endTag for each closing element.
 * tag creates the object for a section and sets a context flag. cdata fills fields on the current
 * user or on the open section's object. endTag attaches each finished object to its parent and
 * clears the flag. The handler appends users to a list that getUserInfo returns as the same
 * reference.
 */
package com.rendano.platform.lib.api.users;

import com.rendano.platform.lib.BeboDefaultHandler;
import com.rendano.platform.lib.api.BeboMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.xml.sax.Attributes;

public class GetInfo extends BeboMethod {

    /**
     * The handler's endTag appends one entry per closing user element; getUserInfo hands this list
     * itself to callers.
     */
    private List<UserInfo> userInfos = new ArrayList<UserInfo>();

    /**
     * uids is always added, while fields is added only when non-null and non-empty, so an empty
     * string sends no fields parameter at all.
     */
    public GetInfo(String sessionKey, String uids, String fields) {
        super (sessionKey);
        addParameter("uids", uids);
        if (fields != null && fields.length() > 0) {
            addParameter("fields", fields);
        }
    }

    @Override
    public String getMethodName() {
        return "users.getInfo";
    }

    @Override
    public BeboDefaultHandler getHandler() {
        return new GetInfoHandler();
    }

    private class GetInfoHandler extends BeboDefaultHandler {
        private UserInfo userInfo;
        private boolean inAffiliation = false;
        private boolean inCurrentLocation = false;
        /**
         * Created only at the first anon element and never reset, so text from every anon element
         * in the whole reply collects in one list.
         */
        private List<String> anon;
        private Affiliation affiliation;
        private List<Affiliation> affiliations;
        private Location currentLocation;
        private List<EducationInfo> educationHistory;
        private EducationInfo school;
        private boolean inEducationHistory;
        private boolean inHometownLocation;
        private Location hometown;
        private HighSchoolInfo highSchool;
        /**
         * Set between meeting_sex open and close, so a sex element's text goes to the
         * interested-in list instead of the user's own sex.
         */
        private boolean inMeetingSex;
        private Status status;
        private WorkInfo work;
        private List<WorkInfo> jobs;
        private boolean inWorkInfo;
        private boolean inWorkInfoLocation = false;
        private Location workLocation;

        /**
         * Runs two passes per text element: the chain of user-level fields first, then routing by
         * context flag into the open section's object.
         */
        @Override
        public void cdata(String tagName, String text) {
            // A separate if rather than part of the chain, so anon text also falls through the
            // chain below, which has no anon branch.
            if ("anon".equals(tagName)) {
                anon.add(text);
            }
            if ("uid".equals(tagName)) {
                userInfo.setUid(text);
            } else if ("about_me".equals(tagName)) {
                userInfo.setAboutMe(text);
            } else if ("activities".equals(tagName)) {
                userInfo.setActivities(text);
            } else if ("birthday".equals(tagName)) {
                userInfo.setBirthday(text);
            } else if ("books".equals(tagName)) {
                userInfo.setBooks(commaSeparatedToList(text));
            } else if ("first_name".equals(tagName)) {
                userInfo.setFirstName(text);
            } else if ("last_name".equals(tagName)) {
                userInfo.setLastName(text);
            } else if ("name".equals(tagName) && !inAffiliation && !inEducationHistory) {
                userInfo.setName(text);
            } else if ("hs1_name".equals(tagName)) {
                // The hs fields write to the HighSchoolInfo that tag creates at hs_info, so they
                // need an enclosing hs_info element seen earlier.
                highSchool.setHs1Name(text);
            } else if ("hs2_name".equals(tagName)) {
                highSchool.setHs2Name(text);
            } else if ("hs1_id".equals(tagName)) {
                highSchool.setHs1Id(text);
            } else if ("hs2_id".equals(tagName)) {
                highSchool.setHs2Id(text);
            } else if ("grad_year".equals(tagName)) {
                // Integer.parseInt throws NumberFormatException on empty or non-numeric text.
                highSchool.setGradYear(Integer.parseInt(text));
            } else if ("is_app_user".equals(tagName)) {
                // Only the exact text "1" gives true; "0", "true" or an empty string all give
                // false.
                userInfo.setAppUser("1".equals(text));
            } else if ("has_added_app".equals(tagName)) {
                userInfo.setHasAddedApp("1".equals(text));
            } else if ("interests".equals(tagName)) {
                userInfo.setInterests(commaSeparatedToList(text));
            } else if ("seeking".equals(tagName)) {
                // seeking tag has item, description tags but could also have nested meeting_sex tags
                // the meeting_sex tags are handleded in the tag() method
            } else if ("sex".equals(tagName)) {
                if (inMeetingSex) {
                    // For example, a sex element inside meeting_sex with text "female" adds to
                    // interested-in, while a top-level sex element sets the user's own sex.
                    userInfo.addInterestedIn(Sex.getInstance(text));
                } else {
                    userInfo.setSex(Sex.getInstance(text));
                }
            } else if ("music".equals(tagName)) {
                userInfo.setMusic(commaSeparatedToList(text));
            } else if ("notes_count".equals(tagName)) {
                userInfo.setNotesCount(Integer.parseInt(text));
            } else if ("pic".equals(tagName)) {
                userInfo.setPicUrl(text);
            } else if ("pic_big".equals(tagName)) {
                userInfo.setBigPicUrl(text);
            } else if ("pic_small".equals(tagName)) {
                userInfo.setSmallPicUrl(text);
            } else if ("pic_square".equals(tagName)) {
                userInfo.setSquarePicUrl(text);
            } else if ("political".equals(tagName)) {
                userInfo.setPoliticalViews(text);
            } else if ("profile_update_time".equals(tagName)) {
                // The text is read as epoch seconds. Non-numeric text throws
                // NumberFormatException out of the parse.
                userInfo.setProfileLastUpdated(new Date(Long.parseLong(text) * 1000));
            } else if ("quotes".equals(tagName)) {
                userInfo.setQuotes(commaSeparatedToList(text));
            } else if ("relationship_status".equals(tagName)) {
                userInfo.setRelationshipStatus(text);
            } else if ("religion".equals(tagName)) {
                userInfo.setReligion(text);
            } else if ("significant_other_id".equals(tagName)) {
                userInfo.setOtherHalfUid(text);
            } else if ("message".equals(tagName)) {
                // message and time fill the Status that tag creates for a status element outside
                // affiliations.
                status.setMessage(text);
            } else if ("time".equals(tagName)) {
                // Seconds times 1000 gives milliseconds; text "1200" yields a Date 1,200,000 ms
                // after the epoch.
                status.setTime(new Date(Long.parseLong(text) * 1000));
            } else if ("timezone".equals(tagName)) {
                // The text is parsed as a raw offset in milliseconds and passed to
                // getAvailableIDs; the first ID with that offset is used, else the default zone.
                String[] timeZoneNames = TimeZone.getAvailableIDs(Integer.parseInt(text));
                TimeZone tz;
                // getAvailableIDs returns an empty array when no zone has exactly that raw offset,
                // and the default zone is used in that case.
                if (timeZoneNames.length > 0) {
                    tz = TimeZone.getTimeZone(timeZoneNames[0]);
                } else {
                    tz = TimeZone.getDefault();
                }
                userInfo.setTimeZone(tz);
            } else if ("tv".equals(tagName)) {
                userInfo.setTv(commaSeparatedToList(text));
            }

            // Context routing runs after the chain above, not instead of it, so a nested element
            // reaches both unless the chain leaves it out, as it does an affiliation's or a school's
            // name. Only the first set flag is used, so this order decides which context wins if
            // two flags are set at once.
            if (inAffiliation) {
                fillAffiliation(tagName, text);
            } else if (inCurrentLocation) {
                fillInLocation(currentLocation, tagName, text);
            } else if (inEducationHistory) {
                fillInEducationHistory(tagName, text);
            } else if (inHometownLocation) {
                fillInLocation(hometown, tagName, text);
            } else if (inWorkInfo) {
                // Checked before fillInWorkInfo, so city, state, country and zip inside a job's
                // location element fill workLocation rather than the job.
                if (inWorkInfoLocation) {
                    fillInLocation(workLocation, tagName, text);
                } else {
                    fillInWorkInfo(tagName, text);
                }
            }
        }

        /**
         * Writes to the WorkInfo created when work_info opened. Start and end dates are stored as
         * the raw text, not parsed.
         */
        private void fillInWorkInfo(String tagName, String text) {
            if ("company_name".equals(tagName)) {
                work.setCompanyName(text);
            } else if ("position".equals(tagName)) {
                work.setPosition(text);
            } else if ("description".equals(tagName)) {
                work.setDescription(text);
            } else if ("start_date".equals(tagName)) {
                work.setStartDate(text);
            } else if ("end_date".equals(tagName)) {
                work.setEndDate(text);
            }
        }

        /**
         * Integer.valueOf throws on non-numeric year text. Each concentration element is appended,
         * so a school keeps all of them in document order.
         */
        private void fillInEducationHistory(String tagName, String text) {
            if ("name".equals(tagName)) {
                school.setName(text);
            } else if ("year".equals(tagName)) {
                school.setYear(Integer.valueOf(text));
            } else if ("concentration".equals(tagName)) {
                school.addConcentration(text);
            }
        }

        /**
         * Shared by the current, hometown and work location contexts; the caller picks the target
         * Location. Tags other than the four shown are ignored.
         */
        private void fillInLocation(Location loc, String tagName, String text) {
            if ("city".equals(tagName)) {
                loc.setCity(text);
            } else if ("state".equals(tagName)) {
                loc.setState(text);
            } else if ("country".equals(tagName)) {
                loc.setCountry(text);
            } else if ("zip".equals(tagName)) {
                loc.setZip(text);
            }
        }

        /**
         * year goes through Integer.parseInt, so a non-numeric affiliation year throws
         * NumberFormatException.
         */
        private void fillAffiliation(String tagName, String text) {
            if ("affiliation".equals(tagName)) {
                affiliation = new Affiliation();
            } else if ("nid".equals(tagName)) {
                affiliation.setNid(text);
            } else if ("name".equals(tagName)) {
                affiliation.setName(text);
            } else if ("type".equals(tagName)) {
                affiliation.setType(text);
            } else if ("status".equals(tagName)) {
                affiliation.setStatus(text);
            } else if ("year".equals(tagName)) {
                affiliation.setYear(Integer.parseInt(text));
            }
        }

        /**
         * Opening a section creates its object, and most sections are attached only at close.
         * hs_info is attached at open instead, so later hs text reaches the user through the
         * shared reference.
         */
        @Override
        public void tag(String tagName, Attributes attributes) {
            if ("user".equals(tagName)) {
                userInfo = new UserInfo();
            } else if ("affiliations".equals(tagName)) {
                inAffiliation = true;
                affiliations = new ArrayList<Affiliation>();
            } else if ("affiliation".equals(tagName)) {
                affiliation = new Affiliation();
            } else if ("current_location".equals(tagName)) {
                inCurrentLocation = true;
                currentLocation = new Location();
            } else if ("education_history".equals(tagName)) {
                inEducationHistory = true;
                educationHistory = new ArrayList<EducationInfo>();
            } else if ("education_info".equals(tagName)) {
                school = new EducationInfo();
            } else if ("hometown_location".equals(tagName)) {
                inHometownLocation = true;
                hometown = new Location();
            } else if ("hs_info".equals(tagName)) {
                highSchool = new HighSchoolInfo();
                userInfo.setHighSchool(highSchool);
            } else if ("meeting_sex".equals(tagName)) {
                inMeetingSex = true;
            } else if ("status".equals(tagName) && !inAffiliation) {
                status = new Status();
            } else if ("work_history".equals(tagName)) {
                jobs = new ArrayList<WorkInfo>();
            } else if ("work_info".equals(tagName)) {
                work = new WorkInfo();
                inWorkInfo = true;
            } else if ("location".equals(tagName) && inWorkInfo) {
                inWorkInfoLocation = true;
                workLocation = new Location();
            } else if ("anon".equals(tagName) && anon == null) {
                anon = new ArrayList<String>();
            }
        }

        /**
         * Closing tags finish objects inside out. An affiliation joins the list when it closes,
         * and the list is attached to the user when affiliations closes. Education and work
         * history follow the same pattern.
         */
        @Override
        public void endTag(String tagName) {
            if ("user".equals(tagName)) {
                // Each user element gets a fresh UserInfo from tag, so entries already appended
                // are not touched by later users.
                userInfos.add(userInfo);
            } else if ("affiliations".equals(tagName)) {
                inAffiliation = false;
                userInfo.setAffiliations(affiliations);
            } else if ("affiliation".equals(tagName)) {
                affiliations.add(affiliation);
            } else if ("current_location".equals(tagName)) {
                inCurrentLocation = false;
                userInfo.setCurrentLocation(currentLocation);
            } else if ("education_history".equals(tagName)) {
                inEducationHistory = false;
                userInfo.setEducationHistory(educationHistory);
            } else if ("education_info".equals(tagName)) {
                educationHistory.add(school);
            } else if ("hometown_location".equals(tagName)) {
                inHometownLocation = false;
                userInfo.setHometown(hometown);
            } else if ("meeting_sex".equals(tagName)) {
                inMeetingSex = false;
            } else if ("status".equals(tagName) && !inAffiliation) {
                userInfo.setStatus(status);
            } else if ("work_history".equals(tagName)) {
                userInfo.setWorkHistory(jobs);
            } else if ("work_info".equals(tagName)) {
                jobs.add(work);
                // Clearing the flag stops later text from being routed into this job.
                inWorkInfo = false;
            } else if ("location".equals(tagName) && inWorkInfo) {
                inWorkInfoLocation = false;
                work.setLocation(workLocation);
            }
        }

        /**
         * Splits on bare commas without trimming, so "a, b" gives ["a", " b"]. An empty string
         * gives [""], and trailing empty pieces are dropped by split. The result is a fixed-size
         * list.
         */
        protected List<String> commaSeparatedToList(String commaSeparated) {
            return Arrays.asList(commaSeparated.split(","));
        }

    }

    public List<UserInfo> getUserInfo() {
        return userInfos;
    }
}
