/*
 * Drives the Scheduler end to end against files written under the test root. The @BeforeAll hook
 * starts a GreenMail SMTP server and writes ETL jobs that do nothing but exit with their
 * configured success code. Each test then writes schedule XML, starts a run and reads the
 * schedule's log. Runs started through Scheduler.start happen on the Scheduler's own thread, so
 * tests poll with awaitLog until the schedule's lock file is gone before reading the log. The mail
 * server is shared by all tests and stopped once at the end.
 */
package jp.co.evrovel.openstaging.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Calendar;
import java.util.stream.Stream;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jp.co.evrovel.openstaging.TestRoot;
import jp.co.evrovel.openstaging.common.Constants;
import jp.co.evrovel.openstaging.common.ResourcesUtil;
import jp.co.evrovel.openstaging.scheduler.parser.ScheduleParser;
import jp.co.evrovel.openstaging.scheduler.scheduler.Scheduler;

/** Scheduler runs with real child JVMs (JobExecuter ETL) on ETL jobs that do nothing but return their success code. */
class SchedulerTest {

    /**
     * Folder of the Scheduler's lock files; a run of schedule N holds schedule_N.lck here, which
     * awaitLog watches and two tests inspect directly.
     */
    private static final Path LOCK = Paths.get(Constants.SCHEDULER_LOCK_PATH);

    /** On the test settings' Mail.SMTP.Host/Port, which a build in another folder may hold for a while. */
    private static GreenMail smtp;

    @BeforeAll
    static void jobs() throws Exception {
        // Retries until the server starts: attempts 0 to 30, two seconds apart, so about a minute
        // of waiting before the last failure is rethrown.
        for (int i = 0; smtp == null; i++) {
            try {
                smtp = new GreenMail(new ServerSetup(3725, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
                smtp.start();
            } catch (IllegalStateException e) {
                // The failed instance is stopped and dropped so that the loop condition sees null
                // and the next attempt builds a fresh server.
                smtp.stop();
                smtp = null;
                if (i == 30) {
                    throw e;
                }
                Thread.sleep(2000);
            }
        }
        // J700 exits with 3, the code the branching test relies on; J701 to J704 exit with 0.
        job("J700", 3);
        for (String id : new String[] {"J701", "J702", "J703", "J704"}) {
            job(id, 0);
        }
    }

    @AfterAll
    static void stopSmtp() {
        smtp.stop();
    }

    /**
     * Writes an ETL job with an empty WorkFlow, so running it only returns the SuccessCode;
     * ErrorCode is 9 and the log goes to a per-job file.
     */
    private static void job(String id, int successCode) throws Exception {
        TestRoot.write("job/etl/" + id + ".xml", "<Job jobId=\"" + id + "\" jobName=\"sc7 " + id + "\"><JobProperty>"
                + "<ReturnCode><SuccessCode>" + successCode + "</SuccessCode><ErrorCode>9</ErrorCode></ReturnCode>"
                + "<LogFile>WEB-INF/log/sc7_" + id + ".log</LogFile></JobProperty><WorkFlow/></Job>");
    }

    /** Writes schedule id with the given mail flag, jobs and triggers; removes its old log. */
    private static Path schedule(int id, boolean mail, String jobs, String triggers) throws Exception {
        // The old log is deleted because awaitLog returns "" when no log exists, and one test
        // proves that a schedule never ran by the log's absence.
        Path log = Paths.get(Constants.LOG_PATH, "sc7_schedule_" + id + ".log");
        Files.deleteIfExists(log);
        TestRoot.write("scheduler/" + id + ".xml", "<Schedule version=\"1.0\" scheduleId=\"" + id + "\" scheduleName=\"sc7 "
                + id + "\" execute=\"true\" exitOnDuplicated=\"EXIT_ON_DUPLICATED_SCHEDULE\">"
                + "<Log execute=\"true\" append=\"false\">WEB-INF/log/" + log.getFileName() + "</Log><Mail execute=\"" + mail + "\"><Addresses>"
                + "<From>batch@localhost</From><To>ops@localhost; dba@localhost</To></Addresses></Mail>"
                + "<Jobs>" + jobs + "</Jobs><Triggers>" + triggers + "</Triggers></Schedule>");
        return log;
    }

    /** Waits until the run of schedule id (on the Scheduler's own thread) has removed its lock, then reads its log. */
    private static String awaitLog(int id, Path log) throws Exception {
        // Polls every 200 ms for at most 600 rounds, about two minutes; if the lock file is
        // already gone, the loop ends at once.
        for (int i = 0; i < 600 && Files.exists(LOCK.resolve("schedule_" + id + ".lck")); i++) {
            Thread.sleep(200);
        }
        return Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
    }

    @Test
    void forcedRunFollowsTheBranchOfTheExitCodeRemovesLocksAndMailsTheResult() throws Exception {
        // "*" comes first in the file, but the exact code 3 is the stricter condition and wins.
        Path log = schedule(70, true, "<JobNode nodeId=\"1\" jobType=\"ETL\" jobId=\"J700\">"
                + "<JobNode nodeId=\"2\" jobType=\"ETL\" jobId=\"J702\" prevStatus=\"*\"/>"
                + "<JobNode nodeId=\"3\" jobType=\"ETL\" jobId=\"J701\" prevStatus=\"3\"/></JobNode>", "");
        // Passing the id forces this schedule to run even though its Triggers element is empty.
        Scheduler.start("70");
        String text = awaitLog(70, log);

        // J700 ends with code 3, so of its two children only J701, whose prevStatus is 3, runs;
        // J702 under "*" must not appear in the log at all.
        assertTrue(text.contains("ジョブ \"sc7 J700\" (ID: J700, タイプ: ETL): EXIT (終了コード: 3)"), text);
        assertTrue(text.contains("ジョブ \"sc7 J701\" (ID: J701, タイプ: ETL): EXIT (終了コード: 0)"), text);
        assertFalse(text.contains("J702"), text);
        // After the run, no lock file for schedule 70 may remain.
        try (Stream<Path> locks = Files.list(LOCK)) {
            assertFalse(locks.anyMatch(p -> p.getFileName().toString().contains("_70")));
        }
        // The To field lists two addresses separated by "; ", and GreenMail keeps one received
        // message per recipient, hence the wait for two.
        assertTrue(smtp.waitForIncomingEmail(10000, 2));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("スケジュール \"sc7 70\" (ID: 70) 正常終了", mail.getSubject());
        assertEquals("batch@localhost", mail.getFrom()[0].toString());
        // The mail body carries the run's result, including the job that ran on the chosen branch.
        assertTrue(((String) mail.getContent()).contains("ID: J701"));
    }

    @Test
    void scheduleWhoseLockFileExistsIsSkipped() throws Exception {
        Path log = schedule(71, false, "<JobNode nodeId=\"1\" jobType=\"ETL\" jobId=\"J701\"/>", "");
        // The lock is created by hand before start, so the Scheduler finds the schedule already
        // running; the finally block removes it so that later runs of 71 are not blocked.
        Path lock = Files.createDirectories(LOCK).resolve("schedule_71.lck");
        Files.write(lock, new byte[0]);
        try {
            Scheduler.start("71");
            // The skip message is expected in the log as soon as start returns, so there is no
            // waiting here; the Scheduler must also leave the existing lock in place.
            String text = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
            assertTrue(text.contains("同じスケジュールが起動中のため"), text);
            assertFalse(text.contains("J701"), text);
            assertTrue(Files.exists(lock));
        } finally {
            Files.delete(lock);
        }
    }

    @Test
    void startRunsTheDueSchedulesOnly() throws Exception {
        // Both trigger times come from the Scheduler's boot time. For example, a boot at 09:05
        // gives schedule 72 a trigger at 09:05 and schedule 73 one at 09:15, so only 72 is due.
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(Scheduler.SCHEDULER_BOOT_TIME);
        Calendar later = (Calendar) due.clone();
        later.add(Calendar.MINUTE, 10);
        Path dueLog = schedule(72, false, "<JobNode nodeId=\"1\" jobType=\"ETL\" jobId=\"J701\"/>", daily(due));
        Path laterLog = schedule(73, false, "<JobNode nodeId=\"1\" jobType=\"ETL\" jobId=\"J702\"/>", daily(later));
        // Present file: renamed before the jobs, the renamed file deleted after them.
        Path in = Paths.get(Constants.ROOT_PATH, "sc7_in.txt");
        Path work = Paths.get(Constants.ROOT_PATH, "sc7_work.txt");
        // The file must exist before start for the FileExistence trigger of schedule 74 to fire;
        // the final checks expect that neither it nor its renamed copy survives.
        Files.write(in, new byte[0]);
        Path fileLog = schedule(74, false, "<JobNode nodeId=\"1\" jobType=\"ETL\" jobId=\"J703\"/>",
                "<Trigger type=\"FileExistence\" filePath=\"" + in + "\"><BeforeProcessings><Processing type=\"ChangeFile\">"
                + "<Target>" + in + "</Target><ChangeTo>" + work + "</ChangeTo></Processing></BeforeProcessings>"
                + "<AfterProcessings><Processing type=\"DeleteFile\"><Target>" + work + "</Target></Processing>"
                + "</AfterProcessings></Trigger>");
        // No trigger in the file, but a .tgr file: runs once, and the .tgr file is deleted.
        Path onceLog = schedule(75, false, "<JobNode nodeId=\"1\" jobType=\"ETL\" jobId=\"J704\"/>", "");
        // The .tgr file is named after the schedule id, so it triggers schedule 75.
        Path tgr = TestRoot.write("scheduler/trigger/75.tgr", "");

        // Without an id, start runs only the schedules whose triggers are due now.
        Scheduler.start();

        assertTrue(awaitLog(72, dueLog).contains("ID: J701, タイプ: ETL): EXIT (終了コード: 0)"));
        // A schedule that never ran leaves no log, since schedule() deleted any earlier one.
        assertFalse(Files.exists(laterLog));
        String text = awaitLog(74, fileLog);
        assertTrue(text.contains("ID: J703, タイプ: ETL): EXIT (終了コード: 0)"), text);
        // Both processing steps write to the schedule's log: the completion of the rename and the
        // deletion of the work file.
        assertTrue(text.contains("に変更完了") && text.contains("sc7_work.txt\" を削除"), text);
        assertFalse(Files.exists(in) || Files.exists(work));
        assertTrue(awaitLog(75, onceLog).contains("ID: J704, タイプ: ETL): EXIT (終了コード: 0)"));
        assertFalse(Files.exists(tgr));
    }

    @Test
    void malformedJobFileGivesNoJobName() throws Exception {
        // The job file is cut off inside JobProperty, so parsing it must fail rather than yield a
        // name.
        TestRoot.write("job/etl/J706.xml", "<Job jobId=\"J706\"><JobProperty>");
        assertThrows(Exception.class, () -> ResourcesUtil.getJobName("ETL", "J706"));
    }

    /** The job writes more than a pipe holds (its log goes to standard output): the run ends and keeps its result. */
    @Test
    void runOfAJobWithMuchOutputEndsAndKeepsItsResult() throws Exception {
        // Data source 70 points at a local PostgreSQL database and serves the job's connection 1,
        // which the custom script work object uses.
        TestRoot.write("datasource/70.xml", "<ConnectObject version=\"1.0\" connectObjectId=\"70\" connectObjectName=\"sc7\""
                + " db=\"PostgreSQL\"><URL>jdbc:postgresql://127.0.0.1:5432/test</URL><User>postgres</User><Password></Password>"
                + "<InitScript></InitScript><DBRepository></DBRepository></ConnectObject>");
        // LogFile is /dev/stdout and the Shell script prints 30000 numbers, so the child JVM's
        // output is far larger than a pipe buffer; the run can finish only if that output is
        // drained while the job runs.
        TestRoot.write("job/etl/J705.xml", "<Job jobId=\"J705\" jobName=\"sc7 J705\"><JobProperty><ReturnCode><SuccessCode>0"
                + "</SuccessCode><ErrorCode>9</ErrorCode></ReturnCode><LogFile>/dev/stdout</LogFile><ConnectObjects>"
                + "<ConnectObject connectNo=\"1\" connectObjectId=\"70\"/></ConnectObjects></JobProperty><WorkFlow>"
                + "<WorkObject workObjectId=\"1\" workType=\"customscript\" connectNo=\"1\"><Config><CustomScript"
                + " scriptType=\"Shell\" scriptFilePath=\"\">seq 1 30000</CustomScript></Config><Position/></WorkObject></WorkFlow></Job>");
        schedule(76, false, "<JobNode nodeId=\"1\" jobType=\"ETL\" jobId=\"J705\"/>", "");
        // The schedule is parsed and run on the test thread instead of through Scheduler.start, so
        // its result object can be read afterwards.
        Schedule schedule = ScheduleParser.getInstance().parse(TestRoot.conf().resolve("scheduler/76.xml").toFile());
        // The lock is taken before run, and setExecuteByForce lets the run go ahead although the
        // schedule has no trigger.
        schedule.lock();
        schedule.setExecuteByForce(true);
        // assertTimeoutPreemptively aborts after 60 seconds, so a run that hangs on its output
        // fails instead of blocking the build.
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> assertTrue(schedule.run()));
        String text = schedule.getScheduleResult().toString();
        assertTrue(text.contains("ID: J705, タイプ: ETL): EXIT (終了コード: 0)"), text);
    }

    /**
     * Builds a DailyRepeat trigger from the calendar's 24-hour hour and its minute.
     */
    private static String daily(Calendar at) {
        return "<Trigger type=\"DailyRepeat\" hourOfDay=\"" + at.get(Calendar.HOUR_OF_DAY) + "\" minute=\""
                + at.get(Calendar.MINUTE) + "\"/>";
    }
}
