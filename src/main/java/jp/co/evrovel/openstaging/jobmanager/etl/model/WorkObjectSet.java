package jp.co.evrovel.openstaging.jobmanager.etl.model;

/**
 * The work objects of one set. type holds one of the TYPE_ constants, and the array and object
 * fields stay null until assigned.
 */
public class WorkObjectSet {

	/**
	 * type
	 * int
	 * ワークオブジェクトセットタイプ
	 * ETL,JDBC,Bridge
	 */
	public static final int TYPE_ETL = 1;
	/**
	 * The constants must stay distinct, since type is compared against them.
	 */
	public static final int TYPE_JDBC_BRIDGE = 2;
	public static final int TYPE_CUSTOM_SCRIPT = 3;
	public static final int TYPE_JDBC_BRIDGE_CSV = 4;
	
	/**
	 * index
	 * int
	 * ワークセットインデックス
	 */
	public int index = -1;
	
	/**
	 *  inputs
	 *  WorkObject[]
	 *  入力ワークオブジェクト
	 */
	public WorkObject[] inputs;
	
	/**
	 * extract
	 * ExtractWorkObjet
	 */
	public ExtractWorkObject extract;
	
	/** transforms
	 * TransformWorkObject[]
	 * 
	 */
	public TransformWorkObject[] transforms;
	
	/**
	 * lookup
	 * LookupWorkObject[]
	 * 参照ワークオブジェクト
	 */
	public LookupWorkObject[] lookups;
	
	/**
	 * load
	 * LoadWorkObject
	 * ロードワークオブジェクト
	 */
	public LoadWorkObject load;
	
	/**
	 * outputs
	 * WorkObject[]
	 * 出力ワークオブジェクト
	 */
	public WorkObject[] outputs;
	
	/**
	 * confirm
	 * ConfirmTableWorkObject
	 */
	public ConfirmTableWorkObject confirm;
	
	/**
	 * script
	 * CustomScriptWorkObject
	 * スクリプトワークオブジェクト
	 */
	public CustomScriptWorkObject script;
	
	/**
	 * csv
	 * CSVBridgeWorkObject
	 * CSVBridgeワークオブジェクト
	 */
	public CSVBridgeWorkObject csv;
	
	/**
	 * type
	 * int
	 * ワークオブジェクトセットタイプ
	 * ETL,JDBC,Bridge
	 */
	public int type = TYPE_ETL;
}
