/*
 * Resolves a job's definition file from its type and ID and reads the job name from that file.
 */
package jp.co.evrovel.openstaging.common;

import jp.co.evrovel.openstaging.common.dao.ResourcesDAO;

/**
 * ジョブ定義ファイルなどのリソースの情報を取得します。
 */
public class ResourcesUtil {

	private ResourcesUtil() {
	}

	/**
	 * ジョブ定義ファイルからジョブ名を取得します。
	 */
	public static String getJobName(String jobType, String jobId) throws Exception {
		String jobDir;
		// Only the ETL and export/import types have a folder. Any other type, including null,
		// throws before any file is touched. Example: ETL type with ID J01 reads <ETL job
		// folder>/J01.xml.
		if (Constants.ETL_JOB_TYPE.equals(jobType)) {
			jobDir = Constants.ETL_JOB_PATH;
		} else if (Constants.EXPIMP_JOB_TYPE.equals(jobType)) {
			jobDir = Constants.EXPIMP_JOB_PATH;
		} else {
			throw new Exception("不明なジョブタイプ：" + jobType);
		}
		return new ResourcesDAO().getName(StringUtil.getDirPath(jobDir) + jobId + ".xml");
	}
}
