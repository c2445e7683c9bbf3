/*
 * Holds one issue as an immutable value. The constructor takes the file path, summary, description
 * and type once, and the getters return them unchanged.
 */
package ai.alredor.capture.sdk.model;

/**
 * One issue to report: its attachment file, texts and type ("capture_issue", "record_issue" or
 * "crash_issue").
 */
public class IssueContent {
    private final String filePath;
    private final String summary;
    private final String description;
    /**
     * Not checked against the three type names, so any string, or null, is kept as given.
     */
    private final String issueType;

    public IssueContent(String filePath, String summary, String description, String issueType) {
        this.filePath = filePath;
        this.summary = summary;
        this.description = description;
        this.issueType = issueType;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getIssueType() {
        return issueType;
    }
}
