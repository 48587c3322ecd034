/*
 * Turns one Processing element of a schedule definition into an after-step object.
 * createAdditionalProcessing checks the element's name and its type attribute, then passes the
 * element's child nodes to the builder for that type. A ChangeFile type yields a
 * ChangeFileProcessing filled from the Target and ChangeTo children. A DeleteFile type yields a
 * DeleteFileProcessing filled from a single Target child. Each structural problem is thrown as a
 * ParsingScheduleException with no message, so the cause cannot be told apart from the exception
 * alone.
 */
package jp.co.evrovel.openstaging.scheduler.parser;

import jp.co.evrovel.openstaging.scheduler.additionalprocessing.AdditionalProcessing;
import jp.co.evrovel.openstaging.scheduler.additionalprocessing.ChangeFileProcessing;
import jp.co.evrovel.openstaging.scheduler.additionalprocessing.DeleteFileProcessing;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * スケジュール定義から取得した各要素を解析し、後処理インスタンスを組み立てる Factory.<br>
 */
public class AdditionalProcessingFactory {
    private static final String PROCESSING = "Processing";
    
    private static final String TYPE = "type";
    /**
     * Element names and attribute values are compared case-sensitively with equals, so for example
     * type="changefile" is rejected.
     */
    private static final String CHANGE_FILE = "ChangeFile";
    private static final String DELETE_FILE = "DeleteFile";
    private static final String TARGET = "Target";
    private static final String CHANGE_TO = "ChangeTo";
    
    
    /**
     * 後処理エレメント要素をパースし、対応する後処理クラスのインスタンスを生成します.
     *
     * @param processingElement スケジュール定義の後処理要素を表すノード
     * 
     * @return {@link AdditionalProcessing}
     * 
     * @throws Exception スケジュール定義のパースに失敗した場合
     */
    public static AdditionalProcessing createAdditionalProcessing(final Node processingElement) throws Exception {
        NamedNodeMap attrMap = null;
        Node attrNode = null;
        String type = null;
        
        if (processingElement == null) {
            throw new ParsingScheduleException();
        }
        
        // プロセッシング要素は固定
        if (!(processingElement.getNodeType() == Node.ELEMENT_NODE)) {
            throw new ParsingScheduleException();
        } else if (!PROCESSING.equals(processingElement.getNodeName())) {
            throw new ParsingScheduleException();
        }
        
        // 必須属性
        attrMap = processingElement.getAttributes();
        // getAttributes returns a map for element nodes, which the check above guarantees; a
        // missing type attribute fails here.
        attrNode = attrMap.getNamedItem(TYPE);
        if (attrNode == null) {
            throw new ParsingScheduleException();
        } else {
            type = attrNode.getNodeValue();
        }
        
        // Example: <Processing type="DeleteFile"><Target>a.txt</Target></Processing> reaches
        // createDeleteFileProcessing, while any other type value ends in the exception below.
        if (CHANGE_FILE.equals(type)) {
            return createChangeFileProcessing(processingElement.getChildNodes());
        } else if (DELETE_FILE.equals(type)) {
            return createDeleteFileProcessing(processingElement.getChildNodes());
        } else {
            throw new ParsingScheduleException();
        }
    }
    
    /**
     * ファイル名変更後処理エレメントをパースします.
     *
     * @param nodes スケジュール定義のファイル名変更後処理要素の子要素ノード群
     * 
     * @return ファイル名変更後処理インスタンス
     * 
     * @throws Exception スケジュール定義のパースに失敗した場合
     */
    private static ChangeFileProcessing createChangeFileProcessing(final NodeList nodes) throws Exception {
        String nodeName = null;
        String nodeValue = null;
        Node node = null;
        int size = 0;
        String target = null;
        String changeTo = null;
        
        if (nodes == null) {
            throw new ParsingScheduleException();
        }
        
        size = nodes.getLength();
        // The raw child count includes whitespace text nodes and comments, so this is only a
        // coarse early check; the real requirement is enforced after the loop.
        if (size < 2) {
            throw new ParsingScheduleException();
        }
        
        for (int j = 0; j < size; j++) {
            node = nodes.item(j);
            if (!(node.getNodeType() == Node.ELEMENT_NODE))  {
                // 要素ノード以外は無視する
                continue;
            }
            nodeName = node.getNodeName();
            // getTextContent gathers all descendant text, and trim drops the layout whitespace
            // around the path; elements with other names are skipped without error.
            nodeValue = node.getTextContent().trim();
            if (TARGET.equals(nodeName)) {
                if (target == null) {
                    target = nodeValue;
                } else {
                    // 同じタグが複数設定されている
                    throw new ParsingScheduleException();
                }
            } else if (CHANGE_TO.equals(nodeName)) {
                if (changeTo == null) {
                    changeTo = nodeValue;
                } else {
                    // 同じタグが複数設定されている
                    throw new ParsingScheduleException();
                }
            }
        }
        
        // 必須タグ
        if (target == null || changeTo == null) {
            // Both children must be present; duplicates were already rejected inside the loop.
            throw new ParsingScheduleException();
        }
        
        // The object is built only after validation, so a returned instance always has both paths
        // set.
        ChangeFileProcessing processing = new ChangeFileProcessing();
        processing.setTarget(target);
        processing.setChangeTo(changeTo);
        
        return processing;
        
    }
    
    /**
     * ファイル削除後処理エレメントをパースします.
     *
     * @param nodes スケジュール定義のファイル削除後処理の子要素ノード群
     * 
     * @return ファイル削除後処理インスタンス
     * 
     * @throws Exception スケジュール定義のパースに失敗した場合
     */
    private static DeleteFileProcessing createDeleteFileProcessing(final NodeList nodes) throws Exception {
        String nodeName = null;
        String nodeValue = null;
        Node node = null;
        int size = 0;
        String target = null;
        
        if (nodes == null) {
            throw new ParsingScheduleException();
        }
        
        size = nodes.getLength();
        // The same coarse child-count check as for ChangeFile, here requiring at least one node of
        // any kind.
        if (size < 1) {
            throw new ParsingScheduleException();
        }
        
        for (int j = 0; j < size; j++) {
            node = nodes.item(j);
            if (!(node.getNodeType() == Node.ELEMENT_NODE))  {
                // 要素ノード以外は無視する
                continue;
            }
            nodeName = node.getNodeName();
            nodeValue = node.getTextContent().trim();
            // Only Target is read; any other element, including ChangeTo, is ignored for a delete
            // step.
            if (TARGET.equals(nodeName)) {
                if (target == null) {
                    target = nodeValue;
                } else {
                    // 同じタグが複数設定されている
                    throw new ParsingScheduleException();
                }
            }
        }
        
        // 必須タグ
        if (target == null) {
            throw new ParsingScheduleException();
        }
        
        DeleteFileProcessing processing = new DeleteFileProcessing();
        processing.setTarget(target);

        return processing;
        
    }
}
