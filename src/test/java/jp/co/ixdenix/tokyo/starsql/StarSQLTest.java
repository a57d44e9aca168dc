/*
 * Runs StarSQL end to end in a child JVM, feeding commands on standard input and asserting on its
 * combined output. `run` builds the java command line and collects the output, and `session` adds
 * the H2 connection arguments on top of it. Each test gets a fresh temporary directory that serves
 * as the child's working directory and holds the database, so several sessions in one test share
 * data but tests do not.
 */
package jp.co.ixdenix.tokyo.starsql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * StarSQL テスト
 * 
 *  StarSQL.main を子JVMで実行し、標準入力にコマンドを渡して出力を調べる。
 *  H2 は -home target の lib ディレクトリ (ビルドがコピーする) から読み込まれる。
 */
class StarSQLTest{
    
    /** ヘルプの一行 */
    private static final String HELP_LINE = "ヘルプの表示";
    
    /** 作業ディレクトリ (DBファイル・スクリプト) */
    @TempDir
    Path dir;
    
    /**
     * StarSQL を子JVMで実行する
     * @param psInput 標準入力
     * @param psArgs 実行時引数 (「-D」「--class-path=」で始まるものはJVMオプション)
     * @return 標準出力と標準エラー
     */
    private String run(String psInput, String... psArgs) throws Exception{
        // The child classpath is the compiled main classes plus the jar or directory that `Logger`
        // was loaded from, so log4j is available while H2 is not.
        List<String> cmd = new ArrayList<String>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        cmd.add("-Dfile.encoding=UTF-8");
        cmd.add("-cp");
        cmd.add(new File("target/classes").getAbsolutePath() + File.pathSeparator
                + Paths.get(Logger.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        List<String> args = new ArrayList<String>();
        // Options that start with -D or --class-path= must come before the main class name to
        // reach the JVM, so they go into `cmd`; everything else follows the class name as a
        // program argument.
        for(String s : psArgs){
            (s.startsWith("-D") || s.startsWith("--class-path=") ? cmd : args).add(s);
        }
        cmd.add(StarSQL.class.getName());
        cmd.addAll(args);
        
        // Relative script names such as a.sql resolve against this working directory, and merging
        // stderr into stdout lets assertions see error logs too.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        // Closing the stream gives the child end of input after the scripted commands.
        try(OutputStream os = p.getOutputStream()){
            os.write(psInput.getBytes(StandardCharsets.UTF_8));
        }
        // The output is read to the end before waiting, so the child cannot block on a full pipe
        // while the test waits for it to exit.
        String sOut = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // If the child has not exited within 60 seconds the test fails, with the output as the
        // message.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), sOut);
        return sOut;
    }
    
    /**
     * H2 に接続して StarSQL を実行する
     * @param psInput 標準入力
     * @param psOptions JVMオプション
     * @return 標準出力と標準エラー
     */
    private String session(String psInput, String... psOptions) throws Exception{
        // JVM options come first; with none, the program sees -home=0, target=1, driver=2, URL=3,
        // user=4 and the password at index 5.
        List<String> args = new ArrayList<String>(List.of(psOptions));
        args.addAll(List.of("-home", new File("target").getAbsolutePath(),
                "org.h2.Driver", "jdbc:h2:" + dir.resolve("db"), "sa", "secretpw"));
        return run(psInput, args.toArray(new String[0]));
    }
    
    @Test
    void noArgumentsShowsTitleAndUsage() throws Exception{
        String out = run("");
        assertTrue(out.startsWith("StarSQL 1.0.0"), out);
        assertTrue(out.contains("Usage :"), out);
        assertFalse(out.contains("Connected"), out);
    }
    
    @Test
    void typedSqlRunsAndPrintsCsv() throws Exception{
        String out = session("create table t(id int, name varchar(10));\n"
                + "insert into t values(1, 'a;b'); insert into t values(2, null);\n"
                + "-- comment only\n"
                + "select id, name\n"
                + "from t order by id; -- trailing comment\n"
                + "select 7 as\ncdate\nwhere 1 = 1;\n"
                + "exit\n");
        String url = "jdbc:h2:" + dir.resolve("db");
        assertTrue(out.contains("Connected to '" + url + "' (User=sa)."), out);
        // Text values are quoted, null prints as an empty field, and the semicolon inside 'a;b'
        // does not end the statement.
        assertTrue(out.contains("StarSQL> > select id, name from t order by id\n"
                + "\"ID\",\"NAME\"\n1,\"a;b\"\n2,\n  --> Row count = 2\n"), out);
        // The number of split pieces minus one gives the number of occurrences, here one for each
        // of the two inserts.
        assertEquals(2, out.split("--> Update count = 1", -1).length - 1, out);
        assertFalse(out.contains("comment"), out);
        // 「cd」で始まる継続行もSQLの一部
        assertTrue(out.contains("\"CDATE\"\n7\n  --> Row count = 1"), out);
        
        // lib ディレクトリがなければ起動時のクラスパスからドライバを読み込む
        out = run("select 6;\nexit\n", "--class-path=" + System.getProperty("java.class.path"),
                "org.h2.Driver", url, "sa", "secretpw");
        // This second run has no -home argument, and H2 is reached only through the --class-path
        // JVM option.
        assertTrue(out.contains("6\n  --> Row count = 1"), out);
    }
    
    @Test
    void exitAndQuitCommit() throws Exception{
        String out = session("create table t(id int);\ninsert into t values(7);\nexit\n");
        // The output must end with the commit and close messages; the next session then reading
        // back 7 shows that the commit persisted.
        assertTrue(out.endsWith("Transaction committed.\nConnection closed.\n"), out);
        out = session("select * from t;\nquit\n");
        assertTrue(out.contains("\"ID\"\n7\n  --> Row count = 1"), out);
        assertTrue(out.endsWith("Transaction committed.\nConnection closed.\n"), out);
    }
    
    @Test
    void failingSqlIsLoggedAndNextRuns() throws Exception{
        String out = session("select nope from dual;\nselect 5;\nexit\n");
        // After the failing statement is logged, the session keeps going and the following select
        // still runs.
        assertTrue(out.contains("ERROR SQLException occurred.\norg.h2.jdbc.JdbcSQLSyntaxErrorException"), out);
        assertTrue(out.contains("5\n  --> Row count = 1"), out);
    }
    
    @Test
    void scriptFilesRun() throws Exception{
        Files.writeString(dir.resolve("a.sql"), "create table t(id int);\n\n   \ninsert into t values(1);\n");
        Files.writeString(dir.resolve("b.sql"), "insert into t values(2);\n");
        Files.writeString(dir.resolve("c.sql"), "select count(*) from t;\n");
        // The script commands @, :r and \i are all accepted, the last one with extra spaces; after
        // a.sql and b.sql the count is 2.
        String out = session("@a.sql\n:r b.sql\n\\i  c.sql\n@missing.sql\nexit\n");
        assertTrue(out.contains("\n2\n  --> Row count = 1"), out);
        // A missing file is reported with its path resolved against the working directory.
        assertTrue(out.contains("Can not read file '" + dir.resolve("missing.sql") + "'."), out);
    }
    
    @Test
    void scriptFileEncoding() throws Exception{
        // The script is written as Shift_JIS bytes, so it reads correctly only when
        // file.read.encoding names that charset.
        Files.write(dir.resolve("j.sql"), "select '日本語' as j;\n".getBytes("Shift_JIS"));
        String out = session("@j.sql\nexit\n", "-Dfile.read.encoding=Shift_JIS");
        assertTrue(out.contains("\"日本語\"\n  --> Row count = 1"), out);
        
        out = session("@j.sql\nselect 5;\nexit\n", "-Dfile.read.encoding=NoSuchEncoding");
        assertTrue(out.contains("ERROR file.read.encoding に指定されたエンコーディングが無効です"), out);
        // With an invalid encoding even the later select 5 produces no row count, yet the session
        // still commits and closes.
        assertFalse(out.contains("Row count"), out);
        assertTrue(out.endsWith("Transaction committed.\nConnection closed.\n"), out);
    }
    
    @Test
    void cdChangesWhereScriptsAreRead() throws Exception{
        Path sub = Files.createDirectories(dir.resolve("sub"));
        Path deeper = Files.createDirectories(sub.resolve("deeper"));
        Files.writeString(deeper.resolve("s.sql"), "select 'in sub';\n");
        // 相対パスの cd は現在の user.dir を基準にする
        String out = session("cd " + sub + "\ncd deeper\ncd\n@s.sql\nexit\n");
        // A bare cd prints the current user.dir, which must now be the deeper directory.
        assertTrue(out.contains("user.dir = " + deeper + "\n"), out);
        assertTrue(out.contains("\"in sub\"\n  --> Row count = 1"), out);
    }
    
    @Test
    void helpAndQuestionMarkShowHelp() throws Exception{
        String out = session("help\n?\nexit\n");
        // `help` and `?` should each print the help text once, two times in total.
        assertEquals(2, out.split(HELP_LINE, -1).length - 1, out);
        
        // 入力途中のSQLの後のhelpは一度だけ表示され、入力中のSQLは残る
        out = session("select 3\nhelp\n;\nexit\n");
        assertEquals(1, out.split(HELP_LINE, -1).length - 1, out);
        assertTrue(out.contains("3\n  --> Row count = 1"), out);
    }
    
    @Test
    void debugShowsPropertiesAndHidesPassword() throws Exception{
        Path conf = dir.resolve("debug.properties");
        Files.writeString(conf, "log4j.rootLogger=DEBUG, c\nlog4j.appender.c=org.apache.log4j.ConsoleAppender\n"
                + "log4j.appender.c.layout=org.apache.log4j.PatternLayout\n");
        // The log4j configuration is given as a file URI in a JVM option and sets the root logger
        // to DEBUG on the console.
        String out = session("exit\n", "-Dlog4j.configuration=" + conf.toUri());
        assertTrue(out.contains("▽***** System Properties *****"), out);
        assertTrue(out.contains("│java.home"), out);
        // Both the argument dump and the connection summary must mask the password at args[5] as
        // an asterisk.
        assertTrue(out.contains("args[5] = *"), out);
        assertTrue(out.contains("Pass   = *"), out);
        assertFalse(out.contains("= secretpw"), out);
    }
}
