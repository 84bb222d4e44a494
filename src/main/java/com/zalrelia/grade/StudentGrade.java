/*
 * Holds one exam-number record with a query type, a status and integer scores, and prints them as
 * a labelled, tab-indented block.
 */
package com.zalrelia.grade;

import com.zalrelia.Constants;
import com.zalrelia.Dumpable;

import java.io.PrintWriter;

/**
 * 学生成绩信息
 */
public final class StudentGrade implements Dumpable {
    public String examNumber; // 考号
    public String queryType; // 查询类型
    public String status;
    public int chinese; // 语文
    public int math; // 数学
    public int english; // 外语
    public int comprehensive; // 综合
    public int totalScore; // 总分
    public int ancientScore; // zhaogufen


    /**
     * Builds the whole block as one string before a single print call; the PrintWriter is neither
     * flushed nor closed here. Each value is wrapped in double quotes, integers included, and a
     * null string field prints as null. For example, a math of 87 gives a tab, then shuxue = "87",
     * then a line separator.
     */
    @Override
    public void dump(PrintWriter pw) {
        // The heading line comes first, then one line per field in declaration order.
        final StringBuilder sb = new StringBuilder();

        sb.append("StudentGrade.dump : show grade !")
            .append(Constants.LINE_SEPARATOR);
        sb.append("\t")
            .append("kaohao = \"")
            .append(examNumber)
            .append("\"")
            .append(Constants.LINE_SEPARATOR);
        sb.append("\t")
            .append("querytype = \"")
            .append(queryType)
            .append("\"")
            .append(Constants.LINE_SEPARATOR);
        sb.append("\t")
            .append("status = \"")
            .append(status)
            .append("\"")
            .append(Constants.LINE_SEPARATOR);
        sb.append("\t")
            .append("yuwen = \"")
            .append(chinese)
            .append("\"")
            .append(Constants.LINE_SEPARATOR);
        sb.append("\t")
            .append("shuxue = \"")
            .append(math)
            .append("\"")
            .append(Constants.LINE_SEPARATOR);
        sb.append("\t")
            .append("waiyu = \"")
            .append(english)
            .append("\"")
            .append(Constants.LINE_SEPARATOR);
        sb.append("\t")
            .append("zonghe = \"")
            .append(comprehensive)
            .append("\"")
            .append(Constants.LINE_SEPARATOR);
        sb.append("\t")
            .append("zongfen = \"")
            .append(totalScore)
            .append("\"")
            .append(Constants.LINE_SEPARATOR);
        sb.append("\t")
            .append("zhaogufen = \"")
            .append(ancientScore)
            .append("\"")
            .append(Constants.LINE_SEPARATOR);

        pw.print(sb.toString());
    }
}
