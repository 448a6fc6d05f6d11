// Stand-in for the UserVoice SDK's Config (feedback and help portal settings), which no registry
// serves. It only holds what the app sets on it.
package com.uservoice.uservoicesdk;

import java.util.Map;

public class Config {
    private final String site;
    private int topicId;
    private int forumId;
    private Map<String, String> customFields;

    public Config(String site) {
        this.site = site;
    }

    public String getSite() {
        return site;
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }

    public void setForumId(int forumId) {
        this.forumId = forumId;
    }

    public void setCustomFields(Map<String, String> customFields) {
        this.customFields = customFields;
    }
}
