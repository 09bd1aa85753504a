// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class CrashReport {
    private final String title;
    private final Throwable exception;
    private final List<CrashReportCategory> details = new ArrayList<>();

    public CrashReport(String title, Throwable exception) {
        this.title = title;
        this.exception = exception;
    }

    public static CrashReport m_127521_(Throwable exception, String title) {
        return exception instanceof ReportedException reported ? reported.getReport() : new CrashReport(title, exception);
    }

    public CrashReportCategory m_127514_(String name) {
        CrashReportCategory category = new CrashReportCategory(name);
        details.add(category);
        return category;
    }

    public String getTitle() { return title; }

    public Throwable getException() { return exception; }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(title).append(": ").append(exception);
        for (CrashReportCategory category : details) text.append('\n').append(category);
        return text.toString();
    }
}
