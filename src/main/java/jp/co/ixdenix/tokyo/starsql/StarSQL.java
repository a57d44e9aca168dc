/*
 * Interactive JDBC command-line client. main stores the arguments in the shared ConnectInfo,
 * builds a class loader from the jar files in a lib directory and loads the named driver through
 * it. It then opens one connection with auto-commit off and creates one shared Statement. Each
 * line read from standard input is appended to cmdBuffer, and execCommand repeatedly asks
 * getCommand for one complete unit: either a SQL statement ended by an unquoted semicolon, or a
 * one-line built-in command. readFile inserts script lines at the front of cmdBuffer so they run
 * before anything already buffered. analyzeParams must run before loadLibrary and getConnection,
 * because both read the static fields it sets.
 */
package jp.co.ixdenix.tokyo.starsql;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * StarSQL
 * 
 *  複数JDBCドライバに対応したSQLクライアントです。
 *  各種スクリプトファイルの読みこみが可能です。
 *  
 *  ● 実行時パラメータ
 *  -home <directory path>     : StarSQL Home ディレクトリ
 *  <Driver Class Name>        : JDBCドライバクラス名
 *  <JDBC URL>                 : データベース接続URL
 *  <UserID>                   : データベースユーザID
 *  <Password>                 : データベースパスワード
 *  
 *  ● サポートコマンド
 *  cd <path> : カレントディレクトリ変更
 *  @ <FileName> : スクリプトファイル読込＆実行(:r互換)
 *  :r <FileName> : スクリプトファイル読込＆実行
 *  \i <FileName> : スクリプトファイル読込＆実行
 *  quit : 終了
 *  exit : 終了
 */
public class StarSQL{
    
    /** バージョン */
    private static final String sVersion = "1.0.0";
    
    /** DB接続情報格納用クラス */
    static class ConnectInfo{
        /**
         * Filled by analyzeParams from positional arguments in this order; a field whose argument
         * was not given stays null.
         */
        String sDriver = null;
        String sURL    = null;
        String sUser   = null;
        String sPass   = null;
    }
    
    /** Log4J */
    private static final Logger logger = Logger.getLogger(StarSQL.class);
    
    /** DB接続情報 */
    private static ConnectInfo conInfo = new ConnectInfo();
    
    /** SQL実行コマンド保持領域 */
    private static List<String> cmdBuffer = new ArrayList<String>();
    
    /** 終了フラグ */
    private static boolean bExit = false;
    
    /** 共通Connection */
    private static Connection con = null;
    
    /** 共通Statement */
    private static Statement stmt = null;
    
    /** StarSQL Home */
    private static String sHomeDir = null;
    
    /** ClassLoader */
    private static ClassLoader loader = null;
    
    /** ファイル読取りエンコーディング データ */
    private static final String FILE_READ_ENCODING_KEY = "file.read.encoding";
    
    /**
     * main
     * @param args 実行時引数
     */
    public static void main(String[] args){
        showTitle();
        showSystemProps();
        
        // With no arguments only the usage text is shown and no driver is loaded or connection
        // opened.
        if(args.length == 0){
            showUsage();
            return;
        }
        
        // Must come first: loadLibrary reads sHomeDir and getConnection reads conInfo, both set
        // here.
        analyzeParams(args);
        
        loadLibrary();
        
        try{
            
            // getConnection loads the driver through the loader chosen by loadLibrary; any failure
            // jumps to the outer catch, so the input loop never starts.
            con = getConnection();
            stmt = con.createStatement();
            
            InputStreamReader isReader = new InputStreamReader(System.in);
            BufferedReader bfReader = new BufferedReader(isReader);
            while(true){
                // bExit is set by execCommand when it sees exit or quit, and is checked here
                // before the next prompt.
                if(bExit){
                    break;
                }
                
                showPrompt();
                try{
                    String sLine = bfReader.readLine();
                    // 入力の終わりは exit と同じく終了する
                    if(sLine == null) break;
                    // The line is buffered even when it is only part of a statement; the loop that
                    // follows calls execCommand until it returns false, so "select 1; select 2;"
                    // on one line runs both before the next prompt.
                    addToCommandBuffer(sLine);
                }
                catch(IOException ex){
                    logger.error("Failed to read command line.", ex);
                    break;
                }
                
                while(true) if(!execCommand()) break;
            }
        }
        catch(Exception ex){
            // Catches anything that escapes the loop, including the RuntimeException readFile
            // throws for an invalid encoding; that ends the session and the finally block runs.
            logger.error("Error occurred.", ex);
        }
        finally{
            // The statement is closed before the connection it belongs to.
            if(stmt != null){
                try{
                    stmt.close();
                }
                catch(SQLException ex){
                    logger.error("Can not close DB Statement.", ex);
                }
            }
            if(con != null){
                try{
                    // Runs whenever a connection was obtained, whether the session ended by exit,
                    // end of input or an exception; with auto-commit off, this commit is what
                    // applies the session's changes unless a COMMIT statement was sent earlier.
                    con.commit();
                    System.out.println("Transaction committed.");
                }
                catch(SQLException ex){
                    logger.error("DB transaction commit failed.", ex);
                }
                try{
                    con.close();
                    System.out.println("Connection closed.");
                }
                catch(SQLException ex){
                    logger.error("Can not close DB Connection.", ex);
                }
            }
        }
    }
    
    //==========================================================
    // ヘッダ・ユーザ指示表示
    //==========================================================
    /**
     * StarSQLタイトル＆バージョン情報表示
     */
    private static void showTitle(){
        System.out.println("StarSQL " + sVersion);
        System.out.println("  Copyright(C)2008 Sample Works Inc.");
        System.out.println("");
    }
    
    /**
     * 使用方法表示
     */
    private static void showUsage(){
        // Only shown when no arguments are given; the examples list a driver class name and a URL
        // of the matching form.
        System.out.println("Usage :");
        System.out.println("  StarSQL <Driver Class Name> <JDBC URL> <UserID> <Password>");
        System.out.println("");
        System.out.println("Ex :");
        System.out.println("  H2 (embedded)");
        System.out.println("    StarSQL org.h2.Driver jdbc:h2:file:D:/TestDB/Test UserID Password");
        System.out.println("");
        System.out.println("  Oracle");
        System.out.println("    StarSQL oracle.jdbc.driver.OracleDriver jdbc:oracle:thin:@dbserver:1521:dbname UserID Password");
        System.out.println("");
        System.out.println("  SQL Server");
        System.out.println("    StarSQL com.microsoft.sqlserver.jdbc.SQLServerDriver jdbc:sqlserver://dbserver:1433;databaseName=dbname UserID Password");
        System.out.println("");
        System.out.println("  PostgreSQL");
        System.out.println("    StarSQL org.postgresql.Driver jdbc:postgresql://pghost.example:5432/retdb UserID Password");
    }
    
    /**
     * サポートコマンド表示
     */
    private static void showHelp(){
        // The entries match the keywords that getCommand and execCommand recognise.
        System.out.println("");
        System.out.println("exit");
        System.out.println("quit");
        System.out.println("  終了");
        System.out.println("");
        System.out.println("?");
        System.out.println("help");
        System.out.println("  ヘルプの表示");
        System.out.println("");
        System.out.println("cd [directory]");
        System.out.println("  カレントワークディレクトリの変更");
        System.out.println("  ディレクトリを指定しない場合、カレントワークディレクトリを表示");
        System.out.println("");
        System.out.println("@<FileName>");
        System.out.println(":r <FileName>");
        System.out.println("\\i <FileName>");
        System.out.println("  外部スクリプトファイルの読み込み");
        System.out.println("");
        System.out.println("(上記以外)");
        System.out.println("  SQL文として実行。文末に「;」が必要。");
        System.out.println("");
    }
    
    /**
     * JVMシステムプロパティ表示
     * デバッグレベルがDEBUG以外の場合は表示しない
     */
    private static void showSystemProps(){
        // The whole collection, sort and print is skipped unless Log4J is at DEBUG level for this
        // logger.
        if(!logger.isDebugEnabled()) return;

        // プロパティ一覧取得
        Properties props = System.getProperties();
        // Keys are copied as strings so that Collections.sort can order them alphabetically.
        List<String> keys = new ArrayList<String>(props.keySet().size());
        for(final Object key : props.keySet()){
            keys.add(key.toString());
        }

        // ソート
        Collections.sort(keys);
        
        // 表示
        logger.debug("▽***** System Properties *****");
        for(final String key : keys){
            // CR and LF are replaced with the two-character text \r and \n, so each property stays
            // on one log line; a line.separator of CR LF logs as \r\n.
            String sProp = props.getProperty(key);
            
            // 改行を明示的に表示する
            sProp = sProp.replaceAll("\\r", "\\\\r")
                         .replaceAll("\\n", "\\\\n");
            
            // The key is padded to 30 characters so that the "=" signs line up for shorter keys.
            logger.debug("│"
                        + padSpaceRight(key, 30)
                        + "=" 
                        + sProp);
        }
        logger.debug("△**********");
    }
    
    //==========================================================
    // ドライバ読み込み
    //==========================================================
    /**
     * JARファイルロード
     * StarSQLのlibディレクトリに格納された全ての.jarファイルを読み込む
     */
    private static void loadLibrary(){
        File dir;
        
        // 読み込み対象のディレクトリを設定
        if(sHomeDir != null){
            // StarSQL Home指定されている場合はそこにあるlibディレクトリを見る
            dir = new File(sHomeDir + "/lib");
        }
        else{
            // 指定されていない場合はカレントディレクトリのlibディレクトリを見る
            dir = new File("./lib");
        }
        
        // Only the top level of the directory is listed; jars in subdirectories are not picked up.
        File files[] = dir.listFiles();
        // listFiles returns null when the directory is missing. In that case the driver is looked
        // up on the class path that StarSQL itself was started with.
        if(files == null){
            loader = StarSQL.class.getClassLoader();
            return;
        }
        
        List<URL> jarList = new LinkedList<URL>();
        for(int i = 0; i < files.length; i++){
            // The suffix test ignores case, so "DRIVER.JAR" is included; other files are skipped.
            if(!files[i].getName().toLowerCase().endsWith(".jar")) continue;
            
            // .jarファイルのみ対象
            try{
                // A file that cannot be turned into a URL is logged and left out, and the
                // remaining jars are still used.
                jarList.add(files[i].toURI().toURL());
            }
            catch(MalformedURLException ex){
                logger.warn("Load failed : " + files[i].getAbsolutePath(), ex);
            }
        }
        
        URL urls[] = new URL[jarList.size()];
        jarList.toArray(urls);
        
        // URLClassLoader built with only URLs uses the system class loader as its parent, so
        // classes on the startup class path stay visible alongside the lib jars; an empty jar list
        // still produces a loader.
        loader = new URLClassLoader(urls);
    }
    
    //==========================================================
    // DB処理
    //==========================================================
    /**
     * Connectionの取得
     * 事前に実行時引数より接続情報を格納しておくこと
     * @return Connectionインスタンス
     * @throws ClassNotFoundException ドライバクラスが存在せず
     * @throws IllegalAccessException クラスアクセス例外
     * @throws InstantiationException クラス生成エラー
     * @throws SQLException JDBC例外
     */
    @SuppressWarnings("unchecked")
    private static Connection getConnection()
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, SQLException
    {
        // libディレクトリのClassLoaderからドライバを読み込む
        Class<Driver> c = (Class<Driver>)Class.forName(conInfo.sDriver, true, loader);
        // Class.newInstance needs a public no-argument constructor in the driver class; the
        // connection is then made through this instance rather than through DriverManager.
        Driver d = c.newInstance();

        // User and password must both have been given: Properties is a Hashtable and rejects a
        // null value with NullPointerException, which main logs.
        Properties info = new Properties();
        info.put("user", conInfo.sUser);
        info.put("password", conInfo.sPass);
        
        // Driver.connect returns null for a URL this driver does not accept, so the URL has to
        // match the driver class.
        Connection connection = d.connect(conInfo.sURL, info);
        // With auto-commit off, changes are committed only by an explicit COMMIT statement or by
        // the commit in main's finally block.
        connection.setAutoCommit(false);
        
        System.out.println("Connected to '" + conInfo.sURL + "' (User=" + conInfo.sUser + ").");
        return connection;
    }
    
    //==========================================================
    // 実行時引数解析
    //==========================================================
    /**
     * 実行時引数解析
     * <table border="1">
     * <tr><th>位置</th><th>意味</th><th>例</th></tr>
     * <tr><td>0</td><td>JDBCドライバクラス名</td><td>org.h2.Driver</td></tr>
     * <tr><td>1</td><td>JDBC接続URL</td><td>jdbc:h2:file:D:/TestDB/Test</td></tr>
     * <tr><td>2</td><td>ユーザーID</td><td>myuser</td></tr>
     * <tr><td>3</td><td>ユーザーパスワード</td><td>mypass</td></tr>
     * </table>
     * @param psArgs 実行時引数 args[]
     */
    private static void analyzeParams(String psArgs[]){
        // iParamNo counts only positional arguments; "-home" and its value do not advance it. For
        // "-home /opt/s org.x.Driver jdbc:x u p", sHomeDir is /opt/s and driver, URL, user and
        // password are the next four values.
        int iParamNo = 0;
        for(int i = 0; i < psArgs.length; i++){
            // パスワードはそのまま表示しない
            logger.debug("args[" +  i + "] = "
                    + ((iParamNo == 3 && !psArgs[i].equalsIgnoreCase("-home")) ? "*" : psArgs[i]));
            
            // The match ignores case, and ++i consumes the following argument as the home
            // directory, so "-home" must be followed by a value.
            if(psArgs[i].equalsIgnoreCase("-home")){
                sHomeDir = psArgs[++i];
                logger.debug("args[" +  i + "] = " + psArgs[i]);
            }
            else{
                // Arguments after the fourth positional one match no case and are ignored, though
                // iParamNo keeps counting.
                switch(iParamNo++){
                    case 0 : conInfo.sDriver = psArgs[i]; break;
                    case 1 : conInfo.sURL    = psArgs[i]; break;
                    case 2 : conInfo.sUser   = psArgs[i]; break;
                    case 3 : conInfo.sPass   = psArgs[i]; break;
                }
            }
        }

        // DEBUG時にのみ表示 セキュリティ上パスワードはそのまま表示しない！
        if(logger.isDebugEnabled()){
            // These lines are written only at DEBUG level, and the password is shown only as "*"
            // or "null".
            logger.debug("Home   = " + sHomeDir);
            logger.debug("Driver = " + conInfo.sDriver);
            logger.debug("URL    = " + conInfo.sURL);
            logger.debug("User   = " + conInfo.sUser);
            if(conInfo.sPass != null){
                logger.debug("Pass   = *");
            }
            else{
                logger.debug("Pass   = null");
            }
        }
    }
    
    //==========================================================
    // 実行コマンド操作
    //==========================================================
    /**
     * コマンド入力待ちの際にプロンプトを表示する
     * 入力中の場合は「> 」のみを表示する
     */
    private static void showPrompt(){
        // An empty buffer means no statement is half-entered, so the full "StarSQL> " prompt is
        // shown; otherwise only "> " marks a continuation line.
        if(cmdBuffer.size() == 0){
            System.out.print("StarSQL");
        }
        System.out.print("> ");
    }
    
    /**
     * コマンドバッファに1行追加
     * @param psCommand コマンド1行
     */
    private static void addToCommandBuffer(String psCommand){
        cmdBuffer.add(psCommand);
    }
    
    /**
     * 実行可能な単位のコマンドを取得する
     * @return コマンド文字列（;は除く）
     */
    private static String getCommand(){
        // Scans cmdBuffer from the front, cutting comments, until it finds an unquoted semicolon.
        // It joins every line up to that point with single spaces, removes them, and leaves the
        // text after the semicolon as the new first line. For ["select a", "from t; select b"] it
        // returns "select a from t" and leaves ["select b"].
        boolean bFinished = false;
        StringBuilder sbCommand = new StringBuilder();
        

        for(int i = 0; i < cmdBuffer.size(); i++){
            
            String s = cmdBuffer.get(i);
            
            // １行コメントは無視する
            int iLineComment = s.indexOf("--");
            // リテラル中の「--」はコメントではない
            while(iLineComment >= 0 && isInLiteral(s, iLineComment)) iLineComment = s.indexOf("--", iLineComment + 1);
            // Text from the first "--" outside quotes onward is removed, so "select 1 -- note"
            // becomes "select 1 ". A line that is left blank is deleted, and i is decremented so
            // the line that moves into its slot is examined next.
            if(iLineComment >= 0){
                // １行コメントカット
                s = s.substring(0, iLineComment);
                if(s.trim().length() <= 0){
                    // コメントだけの行は削除して次に進む
                    cmdBuffer.remove(i--);
                    continue;
                }
                else{
                    // コメントカットした行で更新
                    cmdBuffer.set(i, s);
                }
            }
           
            // コメントカット後、セミコロンがあるか調べる
            int iPos = s.indexOf(';');
            // Each semicolon is tested in turn; in "values('a;b');" the inner one lies inside
            // quotes and is skipped, so the final one ends the statement.
            while(iPos >= 0){
                // リテラル中のセミコロンをチェック
                if(isInLiteral(s, iPos)){
                    // リテラル中ならば次のセミコロンを調べる
                    iPos = s.indexOf(';', iPos + 1); 
                }
                else{
                    // 文字列リテラル中ではない
                    for(int j = 0; j <= i; j++){
                        // Index 0 is read each time because every earlier line is removed as it is
                        // consumed, so after j removals the line that was at j is first.
                        s = cmdBuffer.get(0);
                        if(j < i){
                            // Blank lines add nothing to the command but are still removed from
                            // the buffer.
                            if(s.trim().length() > 0){
                                
                                // セミコロン未発見で複数行に分かれている場合
                                // 行の頭の空白文字を削除する
                                if(sbCommand.length() > 0) sbCommand.append(' ');
                                // Continuation lines lose their leading whitespace and are joined
                                // with a single space.
                                sbCommand.append(s.replaceFirst("^\\s+", ""));
                            }
                            cmdBuffer.remove(0);
                        }
                        else{
                            // The text before the semicolon is appended with a separating space
                            // only when something precedes it and the semicolon is not the line's
                            // first character.
                            if((sbCommand.length() > 0) && (iPos > 0)) sbCommand.append(' ');
                            sbCommand.append(s.substring(0, iPos));
                            // A semicolon at the end of the line consumes the whole line;
                            // otherwise the rest, with leading whitespace stripped, stays first in
                            // the buffer for the next call.
                            if(iPos == s.length() - 1){
                                cmdBuffer.remove(0);
                            }
                            else{
                                cmdBuffer.set(0, s.substring(iPos + 1).replaceFirst("^\\s+", ""));
                            }
                        }
                    }
                    bFinished = true;
                    break;
                }
            }
            
            if(bFinished){
                // コマンドが確定したのでループを抜ける
                break;
            }

            // 単独でも実行可能なコマンドの場合の処理は直ちに戻す
            if(sbCommand.length() == 0){
                // Any line without an unquoted semicolon is checked as a built-in command. A match
                // is removed and returned trimmed, even when earlier lines hold an unfinished
                // statement: ["select a", "help"] returns "help" and leaves ["select a"].
                boolean bParticular = false;
                s = s.trim();
                String sLower = s.toLowerCase();
                if(sLower.equals("exit") || sLower.equals("quit")){
                    bParticular = true;
                }
                else if(sLower.equals("help") || sLower.equals("?")){
                    bParticular = true;
                }
                else if(sLower.equals("cd") || sLower.startsWith("cd ")){
                    bParticular = true;
                }
                else if(s.startsWith("@")){
                    bParticular = true;
                }
                else if(sLower.startsWith(":r")){
                    bParticular = true;
                }
                else if(sLower.startsWith("\\i")){
                    bParticular = true;
                }
                if(bParticular){
                    cmdBuffer.remove(i);
                    return s;
                }
            }
        }
        
        // An empty result tells execCommand that no complete command exists yet; the partial lines
        // stay buffered and are continued by the next input.
        if(bFinished){
            // 成功
            return sbCommand.toString();
        }
        else{
            // 失敗 継続コマンドを要求
            return "";
        }
    }
    
    /**
     * 文字列リテラル中の文字を調べる
     * @param line 文字列
     * @param pos 文字列中の位置
     * @return true:リテラル内  false:リテラルではない
     */
    private static boolean isInLiteral(String line, int pos){
        // Counts the single quotes before pos; an odd count means pos lies inside a literal. For
        // "'a;b'" and pos 2, one quote precedes, giving true. In "'it''s;'" the doubled quote
        // toggles twice, so the semicolon still counts as inside.
        boolean inLiteral = false;
        
        for(int i = 0; i < line.length(); i++){
            if(line.charAt(i) == '\''){
                // A quote character at pos itself is reported as outside a literal.
                if(i == pos){
                    // 単一引用符の位置で文字列の状態を返す
                    return false;
                }
                else{
                    // 文字列リテラル中か否かを反転する
                    inLiteral = !inLiteral;
                }
            }
            if(i == pos){
                // セミコロンの位置に到達
                break;
            }
        }
        
        return inLiteral;
    }
    
    /**
     * コマンド実行
     * @return true:続けて次のコマンドを実行する  false:入力待ちまたは終了
     */
    private static boolean execCommand(){

        // getCommand returns "" when the buffer holds no complete unit, and that is handled by the
        // empty check below.
        String sCmdLine = getCommand();
        String sCommand;
        // The keyword is the lower-cased text before the first space, so "CD /tmp" yields "cd";
        // "@file" has no space and keeps the whole line.
        int iSpace = sCmdLine.indexOf(' ');
        if(iSpace > 0){
            sCommand = sCmdLine.substring(0, iSpace).toLowerCase();
        }
        else{
            sCommand = sCmdLine.toLowerCase();
        }

        // 終了
        if(sCommand.equals("exit") || sCommand.equals("quit")){
            // Returning false stops the inner loop in main, and main checks bExit before prompting
            // again; commands still buffered are not run.
            bExit = true;
            return false;
        }
        
        // Nothing complete is available, so control goes back to main to read more input.
        if(sCommand.length() == 0) return false;
        
        logger.debug("command=" + sCmdLine);

        // ヘルプ表示
        if(sCommand.equals("help") || sCommand.equals("?")){
            showHelp();
        }

        // ワークディレクトリ変更
        else if(sCommand.equals("cd")){
            if(iSpace > 0){
                // substring(2) removes the "cd" itself; the rest, trimmed, is the target
                // directory.
                String sDir = sCmdLine.substring(2).trim();
                // A relative directory is resolved against the current user.dir. This only sets
                // the user.dir system property; readFile then resolves relative names against it.
                if(!new File(sDir).isAbsolute()) sDir = new File(System.getProperty("user.dir"), sDir).getPath();
                System.setProperty("user.dir", sDir);
            }
            else{
                // A bare "cd" only prints the current user.dir value.
                System.out.println("user.dir = " 
                                 + System.getProperty("user.dir"));
            }
        }

        // 外部スクリプトファイル読み取り
        else if(sCmdLine.startsWith("@")){
            // The script's lines go to the front of cmdBuffer, and because this returns true, main
            // keeps calling execCommand so they run at once; the file name is trimmed in readFile,
            // so "@ x.sql" also works.
            readFile(sCmdLine.substring(1));
        }
        else if(sCmdLine.startsWith(":r")){
            readFile(sCmdLine.substring(2));
        }
        else if(sCmdLine.startsWith("\\i")){
            readFile(sCmdLine.substring(2));
        }
                       
        // SQL実行
        else{
            try{
                // The statement is echoed before it runs, which shows each command taken from a
                // script.
                System.out.println(sCmdLine);
                
                // execute returns true when the first result is a ResultSet; only that first
                // result is shown.
                boolean bResultSetReturns = stmt.execute(sCmdLine);
                
                if(bResultSetReturns){
                    // 結果セットを返す
                    showResultSet(stmt);
                }
                else{
                    System.out.println("  --> Update count = " + stmt.getUpdateCount());
                }
            }
            catch(SQLException ex){
                // A SQL error is logged and true is still returned, so later buffered commands
                // keep running inside the same open transaction.
                logger.error("SQLException occurred.", ex);
            }
        }
        
        return true;
    }
    
    /**
     * 実行結果表示
     * @param pStmt 実行済みのStatement
     * @throws SQLException JDBC例外
     */
    private static void showResultSet(Statement pStmt) throws SQLException{
        ResultSet rs = pStmt.getResultSet();
        ResultSetMetaData meta = rs.getMetaData();
        int iCols = meta.getColumnCount();
        
        try{
                    // TEXT出力 カラム名行
                    for(int iCol = 1; iCol <= iCols; iCol++){
                        // The header row lists the column names comma-separated, each in double
                        // quotes.
                        String s = meta.getColumnName(iCol);
                        if(iCol > 1) System.out.print(",");
                        System.out.print(StarSQL.dquot(s));
                    }
                    System.out.println("");
                    
                    // TEXT出力 データ行
                    int iRows = 0;
                    while(rs.next()){
                        for(int iCol = 1; iCol <= iCols; iCol++){
                            // getString gives null for SQL NULL; in quoted columns dquot turns it
                            // into an empty field, and in other columns print writes the text
                            // "null".
                            String s = rs.getString(iCol);
                            if(iCol > 1) System.out.print(",");
                            // Only CHAR and VARCHAR values are quoted: a VARCHAR abc prints as
                            // "abc" and an INTEGER 5 prints as 5.
                            switch(meta.getColumnType(iCol)){
                                case Types.CHAR :
                                case Types.VARCHAR :
                                    System.out.print(StarSQL.dquot(s));
                                    break;
                                default :
                                    System.out.print(s);
                            }
                        }
                        System.out.println("");
                        iRows++;
                    }
                    System.out.println("  --> Row count = " + iRows);
        }
        finally{
            // The result set is closed even if printing fails part way through.
            rs.close();
        }
    }
    
    /**
     * ファイル読み込み
     * 読み込んだ行はコマンドバッファの先頭に挿入する
     * @param psFileName 読み込むファイル名
     */
    private static void readFile(String psFileName){
        
        // A relative name is resolved against user.dir, which the cd command may have changed.
        File file = new File(psFileName.trim());
        if(!file.isAbsolute()) file = new File(System.getProperty("user.dir"), file.getPath());
        
        // A missing or unreadable file prints a message and leaves the buffer unchanged.
        if(!file.canRead()){
            System.out.println("Can not read file '" 
                             + file.getAbsolutePath() + "'.");
        }
        else{
        
            FileInputStream fi;
            String encoding = null;
                
            try{
                
                fi = new FileInputStream(file);
                
                try{
                    
                    // The file.read.encoding system property selects the charset; without it the
                    // reader uses the platform default.
                    encoding = System.getProperty(FILE_READ_ENCODING_KEY);
                    InputStreamReader sr;
                    if(encoding != null){
                        sr = new InputStreamReader(fi, encoding);
                    }
                    else{
                        sr = new InputStreamReader(fi);
                    }
                    BufferedReader br = new BufferedReader(sr);
                    int iLineNo = 0;
                    while(true){
                        
                        String sLine = null;
                        try{
                            sLine = br.readLine();
                        }
                        catch(IOException ex){
                            logger.error("readFile", ex);
                        }
                        // A read error is logged and leaves sLine null, so reading stops as it
                        // would at end of file.
                        if(sLine == null) break;
                        
                        // iLineNo counts only the lines inserted, keeping file order ahead of what
                        // was buffered: buffer ["x"] plus file lines "a", "b" becomes ["a", "b",
                        // "x"].
                        if(sLine.trim().length() == 0){
                            // 空行や空白文字のみの行は無視する
                        }
                        else{
                            // 行の先頭に挿入する
                            cmdBuffer.add(iLineNo++, sLine);
                        }
                    }
                    try{
                        br.close();
                    }
                    catch(IOException ex){
                        logger.error("readFile", ex);
                    }
                    try{
                        sr.close();
                    }
                    catch(IOException ex){
                        logger.error("readFile", ex);
                    }
                }
                catch(UnsupportedEncodingException ex){
                    logger.error(FILE_READ_ENCODING_KEY 
                               + " に指定されたエンコーディングが無効です (" 
                               + encoding,
                               ex);
                    // Rethrown unchecked, so it leaves execCommand and main's input loop and
                    // reaches main's outer catch, ending the session.
                    throw new RuntimeException(ex);
                }
                finally{
                    try{
                        // The underlying stream is closed here on every path out of the inner try,
                        // including the encoding error.
                        fi.close();
                    }
                    catch(IOException ex){
                        logger.error("readFile", ex);
                    }
                }
            }
            catch(FileNotFoundException ex){
                logger.error("readFile", ex);
            }
        }
    }

    /**
     * 右に空白を追加する
     * @param psValue 元の文字列
     * @param piLength 空白追加後の長さ
     * @return 空白を追加した文字列
     */
    private static String padSpaceRight(String psValue, int piLength){
        // Spaces are appended until the length reaches piLength, and a longer value is returned
        // unchanged; ("java.home", 30) gets 21 spaces.
        StringBuffer sbValue = new StringBuffer(psValue);
        int iLength = psValue.length();
        
        for(int i = piLength; i > iLength; i--){
            sbValue.append(' ');
        }
        
        return sbValue.toString();
    }
    
    /**
     * 二重引用符で文字列を囲む
     * @param psString 対象文字列（nullの場合は空文字を返す）
     * @return 引用符で囲まれた文字列
     */
    private static String dquot(String psString){
        // Null becomes an empty field with no quotes, while an empty string prints as "", so the
        // two stay distinguishable in the output.
        if(psString == null) return "";
        return "\""+ psString + "\"";
    }
    
}
