/*
 * Standalone harness that parses a record string in the way a downloaded value is laid out. The
 * string is optionally decrypted, then split into a user id and a list of table entries. Each
 * entry carries a type marker, a block of rows and an hour id. parseRows turns each row into a
 * tab-separated line of user id, columns and hour id, and the lines are printed to standard
 * output.
 */
package com.ai.dmp.download;

import com.ai.dmp.download.conf.Config;
import com.ai.dmp.download.util.JMUtil;

public class Test {

    public static void main(String[] args) {

        String str = "";
        try {
            parseData(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one line per row: userid, a tab, the columns joined by tabs, a tab, then hour_id.
     * With partition_flag, column 0 is replaced by an empty field, so columns [a,b,c] with userid
     * u and hour h give "u\t\tb\tc\th" rather than "u\ta\tb\tc\th".
     */
    public static StringBuilder parseRows(String userid,String value,String hour_id,boolean partition_flag) throws Exception{

        String row = null;
        String[] rowsArr = value.split("");          // 行数组
        String[] colArr = null;
        StringBuilder resultBuilder = new StringBuilder();

        for (int i = 0; i < rowsArr.length; i++) {

            resultBuilder.append(userid);
            resultBuilder.append("\t");

            row = rowsArr[i];
            // A limit of -1 keeps trailing empty strings, so empty last columns still produce
            // fields.
            colArr = row.split("",-1);

            int j = 0;
            if (partition_flag){
                resultBuilder.append("\t");
                j = 1;
            }

            for (; j < colArr.length; j++) {
                resultBuilder.append(colArr[j]);

                if(j != colArr.length-1){
                    resultBuilder.append("\t");
                }
            }

            resultBuilder.append("\t");
            resultBuilder.append(hour_id);

            //换行
            resultBuilder.append("\n");
        }


        return resultBuilder;
    }

    public static StringBuilder parseData(String values) throws Exception{


        // Decryption happens before splitting, as the delimiters are only present in the plain
        // text.
        if (Config.isDecrypt) {
            values = JMUtil.decrypt(values);
        }

        String row = null;
        String[] valueArr = values.split("");          // 行数组
        String userId = valueArr[0];
        String[] tabArr = valueArr[1].split("",-1);
        String[] colArr = null;

        for(int i=0; i<tabArr.length; i++) {
            row = tabArr[i];
            colArr = row.split("",-1);

            if ("".equals(colArr[0].toString())){
                System.out.println(parseRows(userId,colArr[1],colArr[2],false).toString());
            }else if ("".equals(colArr[0].toString())){
                System.out.println(parseRows(userId,colArr[1],colArr[2],true).toString());
            }else if ("".equals(colArr[0].toString())){
                System.out.println(parseRows(userId,colArr[1],colArr[2],true).toString());
            }
        }
        // Results are only printed; the returned builder is always empty.
        return new StringBuilder();
    }
}
