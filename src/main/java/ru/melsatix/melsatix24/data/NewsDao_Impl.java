/*
 * Room data-access implementation that writes lists of news entities into the news table and reads
 * every row back, both as suspending calls run through CoroutinesRoom. Writes go through an
 * insertion adapter that binds twelve entity fields to placeholders in column order, and reads map
 * the same twelve columns back into NewsEntity objects in the same order. A Converters instance
 * held by this object turns comment lists into one string column and back, and booleans are stored
 * as 0 or 1.
 */
package ru.melsatix.melsatix24.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NewsDao_Impl implements NewsDao {
  // Database that every query and transaction in this class runs against.
  private final RoomDatabase __db;

  // Built once in the constructor and reused for every insert batch.
  private final EntityInsertionAdapter<NewsEntity> __insertionAdapterOfNewsEntity;

  // Shared by bind and getAllNews, so comments are encoded and decoded by the same converter
  // instance.
  private final Converters __converters = new Converters();

  public NewsDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNewsEntity = new EntityInsertionAdapter<NewsEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // With OR REPLACE, a row that clashes with an existing one on a unique or primary key
        // replaces it instead of making the insert fail. The column list order must match bind
        // indices 1 to 12 below.
        return "INSERT OR REPLACE INTO `news` (`id`,`title`,`content`,`authorId`,`date`,`authorName`,`authorAvatar`,`isAnonymous`,`likesCount`,`comments`,`imageUrl`,`categorySlug`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final NewsEntity entity) {
        // Index 1 is id. Each nullable field binds SQL NULL when its getter returns null, instead
        // of passing null to bindString or bindLong.
        statement.bindLong(1, entity.getId());
        if (entity.getTitle() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getTitle());
        }
        if (entity.getContent() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getContent());
        }
        if (entity.getAuthorId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getAuthorId());
        }
        if (entity.getDate() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getDate());
        }
        if (entity.getAuthorName() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getAuthorName());
        }
        if (entity.getAuthorAvatar() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getAuthorAvatar());
        }
        // SQLite has no boolean type, so true is stored as 1 and false as 0; getAllNews reads any
        // non-zero value as true.
        final int _tmp = entity.isAnonymous() ? 1 : 0;
        statement.bindLong(8, _tmp);
        statement.bindLong(9, entity.getLikesCount());
        // The comment list is stored as one string column, and if the converter returns null,
        // column 10 is bound to NULL.
        final String _tmp_1 = __converters.fromCommentList(entity.getComments());
        if (_tmp_1 == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, _tmp_1);
        }
        if (entity.getImageUrl() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getImageUrl());
        }
        if (entity.getCategorySlug() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getCategorySlug());
        }
      }
    };
  }

  @Override
  public Object insertAll(final List<NewsEntity> news, final Continuation<? super Unit> arg1) {
    // The true flag marks the work as a transaction for CoroutinesRoom, and the callable also
    // opens its own transaction around the batch.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() {
        __db.beginTransaction();
        try {
          // If any row fails, setTransactionSuccessful is skipped and endTransaction rolls back,
          // so the list is stored all or nothing. An empty list commits with no rows changed.
          __insertionAdapterOfNewsEntity.insert(news);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object getAllNews(final Continuation<? super List<NewsEntity>> arg0) {
    final String _sql = "SELECT * FROM news";
    // The query has no placeholders, so it is acquired with zero arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Passed to execute so that cancelling the calling coroutine can cancel the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<NewsEntity>>() {
      @Override
      @NonNull
      public List<NewsEntity> call() throws IOException {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are resolved by name once before the loop; a missing column throws
          // instead of reading a wrong index.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfAuthorId = CursorUtil.getColumnIndexOrThrow(_cursor, "authorId");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfAuthorName = CursorUtil.getColumnIndexOrThrow(_cursor, "authorName");
          final int _cursorIndexOfAuthorAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "authorAvatar");
          final int _cursorIndexOfIsAnonymous = CursorUtil.getColumnIndexOrThrow(_cursor, "isAnonymous");
          final int _cursorIndexOfLikesCount = CursorUtil.getColumnIndexOrThrow(_cursor, "likesCount");
          final int _cursorIndexOfComments = CursorUtil.getColumnIndexOrThrow(_cursor, "comments");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfCategorySlug = CursorUtil.getColumnIndexOrThrow(_cursor, "categorySlug");
          // Sized to the row count up front; an empty table yields an empty list, not null.
          final List<NewsEntity> _result = new ArrayList<NewsEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final NewsEntity _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpContent;
            if (_cursor.isNull(_cursorIndexOfContent)) {
              _tmpContent = null;
            } else {
              _tmpContent = _cursor.getString(_cursorIndexOfContent);
            }
            // authorId is a nullable Integer, so a NULL column becomes null rather than 0.
            final Integer _tmpAuthorId;
            if (_cursor.isNull(_cursorIndexOfAuthorId)) {
              _tmpAuthorId = null;
            } else {
              _tmpAuthorId = _cursor.getInt(_cursorIndexOfAuthorId);
            }
            final String _tmpDate;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmpDate = null;
            } else {
              _tmpDate = _cursor.getString(_cursorIndexOfDate);
            }
            final String _tmpAuthorName;
            if (_cursor.isNull(_cursorIndexOfAuthorName)) {
              _tmpAuthorName = null;
            } else {
              _tmpAuthorName = _cursor.getString(_cursorIndexOfAuthorName);
            }
            final String _tmpAuthorAvatar;
            if (_cursor.isNull(_cursorIndexOfAuthorAvatar)) {
              _tmpAuthorAvatar = null;
            } else {
              _tmpAuthorAvatar = _cursor.getString(_cursorIndexOfAuthorAvatar);
            }
            final boolean _tmpIsAnonymous;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsAnonymous);
            _tmpIsAnonymous = _tmp != 0;
            final int _tmpLikesCount;
            _tmpLikesCount = _cursor.getInt(_cursorIndexOfLikesCount);
            final List<CommentEntity> _tmpComments;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfComments)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfComments);
            }
            // A NULL column reaches toCommentList as null, and the list that results depends on
            // that converter.
            _tmpComments = __converters.toCommentList(_tmp_1);
            final String _tmpImageUrl;
            if (_cursor.isNull(_cursorIndexOfImageUrl)) {
              _tmpImageUrl = null;
            } else {
              _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            }
            final String _tmpCategorySlug;
            if (_cursor.isNull(_cursorIndexOfCategorySlug)) {
              _tmpCategorySlug = null;
            } else {
              _tmpCategorySlug = _cursor.getString(_cursorIndexOfCategorySlug);
            }
            // Constructor arguments follow the same column order as the insert statement.
            _item = new NewsEntity(_tmpId,_tmpTitle,_tmpContent,_tmpAuthorId,_tmpDate,_tmpAuthorName,_tmpAuthorAvatar,_tmpIsAnonymous,_tmpLikesCount,_tmpComments,_tmpImageUrl,_tmpCategorySlug);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed and the statement released even if mapping a row throws; the
          // released statement must not be used again.
          _cursor.close();
          _statement.release();
        }
      }
    }, arg0);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No converter classes need supplying from outside, since Converters is constructed directly
    // in this class.
    return Collections.emptyList();
  }
}
